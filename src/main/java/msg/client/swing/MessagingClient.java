/*
 * A Swing window for topic-based messaging: topics on the left, the selected topic's messages in
 * the middle, and an input field with buttons at the bottom. Callbacks from the AbstractClient
 * subclass are queued onto the event thread. There they add Topic panels to topicModel and append
 * messages to each Topic's own list model. Selecting a topic calls activate, which clears that
 * topic's model, puts it in the message list and asks the client to select the topic. The shared
 * field currentTopic decides which topic counts messages as read and whether posting is offered.
 */
package msg.client.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import msg.client.AbstractClient;
import msg.client.Message;
import util.ui.SwingAccess;

public class MessagingClient extends JFrame {
	// User interface constants
	static final int          PADDING            = 8;
	/**
	 * Used as the background of a selected topic and, in MessageBubbleRenderer, for the bubbles of
	 * the local user's messages.
	 */
	static final Color        SELECTION_COLOR    = new Color(224, 240, 255); // light blue
	static final Color        USERNAME_COLOR     = Color.GRAY;
	static final Font         MESSAGE_FONT       = new Font("SansSerif", Font.PLAIN, 12); //NON-NLS
	static final Font         USERNAME_FONT      = new Font("SansSerif", Font.BOLD,  12); //NON-NLS
	private static final int   TOPIC_WIDTH       = 200;
	private static final Dimension MESSAGES_SIZE = new Dimension(600, 500);
	/**
	 * Background of both lists and colour of each topic cell's bottom and right divider line.
	 */
	private static final Color NIMBUS_CONTROL    = new Color(214, 217, 223); //NON-NLS

	private final JTextField inputField = new JTextField();
	private final JButton postButton    = new JButton("Post message");
	/**
	 * Copies the post button's preferred size so both buttons are the same size, even while the
	 * post button is hidden.
	 */
	private final JButton topicButton   = new JButton("New topic")
		{ public Dimension getPreferredSize() { return postButton.getPreferredSize(); } };

	private final TopicModel topicModel         = new TopicModel();
	private final JList<Topic> topicList        = new JList<>(topicModel);
	private final JList<Message> messageList    = new JList<>();
	private final JScrollPane messageScrollPane = new JScrollPane(messageList,
			ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	/**
	 * Field initializers run in textual order, so messageList is already inside messageScrollPane
	 * here; the renderer's constructor fetches that list from the viewport and reads the pane's
	 * width for each bubble.
	 */
	private final MessageBubbleRenderer messageCellRenderer = new MessageBubbleRenderer(messageScrollPane);
	/**
	 * Starts with the range 0..0; activate sets the maximum to the topic's known total and
	 * updateMessageCount sets the value as each message arrives.
	 */
	private final JProgressBar progress = new JProgressBar(0, 0, 0);

	private Client client;
	/**
	 * -1 means no topic is selected; updateButtonVisibility then hides the post button and makes
	 * the topic button the default.
	 */
	private int currentTopic = -1;
	
	static {
		// Use the Nimbus look and feel if it is installed
		try {
			// Runs once when the class is loaded, before any window's components are built. If
			// Nimbus is absent or setting it fails, the default look and feel stays.
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) { //NON-NLS
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (Exception ignored) {}
	}
	
	public MessagingClient() {
		setDefaultCloseOperation(EXIT_ON_CLOSE);

		// Topic list panel
		topicList.setFixedCellWidth(TOPIC_WIDTH);
		topicList.setBackground(NIMBUS_CONTROL);
		// Each Topic panel is its own cell component, so rendering only sets its background for
		// the selection state.
		topicList.setCellRenderer((list, value, index, isSelected, cellHasFocus) -> {
			value.setSelected(isSelected);
			return value;
		});
		topicList.addListSelectionListener(evt -> {
			int selectedIndex = topicList.getSelectedIndex();
			// The index is -1 when the selection is cleared. activate ignores a topic that is
			// already current, so reselecting it does not reload its messages.
			if (selectedIndex >= 0) {
				topicModel.get(selectedIndex).activate();
			}
		});
		JScrollPane scrollPane = new JScrollPane(topicList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING/2, PADDING),
				BorderFactory.createTitledBorder("Topics")));
		// The "mini" size variant is a client property that Nimbus reads; it takes effect through
		// updateComponentTreeUI.
		scrollPane.getVerticalScrollBar().putClientProperty("JComponent.sizeVariant", "mini"); //NON-NLS
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);
		add(scrollPane, BorderLayout.WEST);

		// Progress bar and message list panel
		JPanel messagePanel = new JPanel(new GridBagLayout());
		GridBagConstraints gridBagConsts = new GridBagConstraints();
		gridBagConsts.gridy = 0;
		gridBagConsts.gridx = 0;
		gridBagConsts.weighty = 1;
		gridBagConsts.weightx = 1;
		gridBagConsts.fill = GridBagConstraints.BOTH;
		messagePanel.add(messageScrollPane, gridBagConsts);
		gridBagConsts.fill = GridBagConstraints.HORIZONTAL;
		gridBagConsts.insets = new Insets(0, PADDING, 0, PADDING*2);
		gridBagConsts.ipady = 8;
		progress.setVisible(false);
		progress.setStringPainted(true);
		// The progress bar is added with gridx and gridy still 0, so it shares the scroll pane's
		// grid cell; onNewMessageText shows only one of the two at a time.
		messagePanel.add(progress, gridBagConsts);
		add(messagePanel, BorderLayout.CENTER);

		// Message list panel
		messageList.setBackground(NIMBUS_CONTROL);
		messageList.setCellRenderer(messageCellRenderer);
		messageList.setBorder(BorderFactory.createEmptyBorder(0, 0, PADDING, PADDING));
		messageScrollPane.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING/2, PADDING),
				BorderFactory.createTitledBorder("Messages")));
		messageScrollPane.getVerticalScrollBar().putClientProperty("JComponent.sizeVariant", "mini"); //NON-NLS
		messageScrollPane.getVerticalScrollBar().setUnitIncrement(10);
		messageScrollPane.setPreferredSize(MESSAGES_SIZE);

		// Input field and buttons panel
		JPanel inputPanel = new JPanel(new GridBagLayout());
		// The constraints object is reused, so fill HORIZONTAL and weightx 1 still hold and the
		// input field stretches. The buttons then get weightx 0. Mutating insets afterwards is
		// harmless because GridBagLayout copies the constraints on add.
		gridBagConsts.gridx = 1;
		gridBagConsts.insets = new Insets(0, PADDING, PADDING, PADDING);
		gridBagConsts.ipady = 0;
		inputPanel.add(inputField, gridBagConsts);
		gridBagConsts.gridx++;
		gridBagConsts.weightx = 0;
		gridBagConsts.insets.set(0, 0, PADDING, PADDING);
		inputPanel.add(postButton, gridBagConsts);
		gridBagConsts.gridx++;
		inputPanel.add(topicButton, gridBagConsts);

		postButton.addActionListener(evt -> onPostClicked());
		topicButton.addActionListener(evt -> onNewTopicClicked());
		postButton .putClientProperty("JComponent.sizeVariant", "large"); //NON-NLS
		topicButton.putClientProperty("JComponent.sizeVariant", "large"); //NON-NLS
		add(inputPanel, BorderLayout.SOUTH);

		// Applies the chosen look and feel, and the size-variant properties, to components that
		// were created before this point.
		SwingUtilities.updateComponentTreeUI(this);

		// Done before pack so the first layout already has the post button hidden.
		updateButtonVisibility();
		pack();
		setLocationRelativeTo(null);
		setVisible(true);	}

	/** Starts the client; the user name may be given on the command line. */
	public static void main(String[] args) {
		MessagingClient window = SwingAccess.getConfined(MessagingClient::new);
		// Login is queued on the event thread so the dialog or client start runs after the window
		// is built.
		SwingUtilities.invokeLater(() -> {
			if (args.length > 0) {
				window.loginAs(args[0]);
			} else {
				window.login();
			}
		});
	}

	public void login() {
		// Use Swing's input dialog
		loginAs(JOptionPane.showInputDialog(this, "Enter username",
			"Login", JOptionPane.QUESTION_MESSAGE));
	}

	public void loginAs(String username) {
		// showInputDialog returns null on cancel; a null or empty name ends the program.
		if (username == null || username.isEmpty()) {
			System.err.println("You must enter a username."); //NON-NLS
			System.exit(0);
		}
		// Spaces become underscores, e.g. "a b" becomes "a_b". The title is then taken from the
		// client's username field.
		client = new Client(username.replace(' ', '_'));
		client.start();
		setTitle(client.username);
	}
	
	private void updateButtonVisibility() {
		if (currentTopic >= 0) {
			getRootPane().setDefaultButton(postButton);
			postButton.setVisible(true);
		} else {
			getRootPane().setDefaultButton(topicButton);
			postButton.setVisible(false);
		}
		inputField.grabFocus();
	}

	private void onPostClicked() {
		String message = inputField.getText().trim();
		// A blank input, or one with no topic selected, posts nothing, but the field is cleared in
		// every case.
		if (currentTopic >= 0 && message.length() > 0) {
			client.postMessage(message);
		}
		inputField.setText("");
	}

	private void onNewTopicClicked() {
		String title = inputField.getText().trim();
		if (title.length() > 0) {
			client.createTopic(title);
		}
		inputField.setText("");
	}
	
	private class TopicModel extends DefaultListModel<Topic> {
		/**
		 * Fires a change for the row numbered topicId. Rows and topic ids must therefore match,
		 * which onNewTopic keeps by inserting each topic at index topicId; ids have to arrive as
		 * 0, 1, 2 and so on.
		 */
		public void update(int topicId) {
			fireContentsChanged(this, topicId, topicId);
		}
	}

	/**
	 * A panel containing a rendering of a topic's metadata, but also storing
	 * all messages in a model.
	 */
	private class Topic extends JPanel {
		private final JLabel unreadLabel                = new JLabel("", SwingConstants.RIGHT); //NON-NLS
		private final DefaultListModel<Message> model   = new DefaultListModel<>();
		private final int topicId;
		private int nbrMessagesTotal                    = 0;
		private int nbrMessagesRead                     = 0;

		public Topic(int topicId, String title, String description) {
			super(new GridBagLayout());
			this.topicId = topicId;

			setFocusable(false);

			GridBagConstraints gridBagConsts = new GridBagConstraints();
			gridBagConsts.anchor = GridBagConstraints.FIRST_LINE_START;
			gridBagConsts.gridy = 0;
			gridBagConsts.gridx = 0;
			gridBagConsts.weightx = 1;

			JLabel titleLabel = new JLabel(title, JLabel.LEFT);
			titleLabel.setFont(USERNAME_FONT);
			titleLabel.setForeground(USERNAME_COLOR);
			add(titleLabel, gridBagConsts);

			gridBagConsts.anchor = GridBagConstraints.FIRST_LINE_END;
			gridBagConsts.gridx = 1;
			add(unreadLabel, gridBagConsts);

			gridBagConsts.anchor = GridBagConstraints.LAST_LINE_START;
			gridBagConsts.gridx = 0;
			gridBagConsts.gridy = 1;
			gridBagConsts.gridwidth = 2;
			JLabel detailLabel = new JLabel(description, JLabel.LEFT);
			detailLabel.setFont(MESSAGE_FONT);
			add(detailLabel, gridBagConsts);

			unreadLabel.setForeground(Color.RED);
			setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(0, 0, 1, 1, NIMBUS_CONTROL),
					BorderFactory.createEmptyBorder(9, 4, 10, 4)));
			unreadLabel.setFont(USERNAME_FONT);
		}

		public void setSelected(boolean selected) {
			setBackground(selected? SELECTION_COLOR : Color.WHITE);
		}

		/**
		 * Returns false while a count is below the known total, which happens while a topic's
		 * earlier messages are being delivered again after activate. Example: total 10, messages
		 * with index 0 to 8 give counts 1 to 9 and return false; index 9 gives 10 and returns
		 * true. For a topic that is not current, 4 read out of 7 shows "3 NEW". For the current
		 * topic the read count catches up with the total.
		 */
		public boolean updateMessageCount(int nbrMessages) {
			progress.setValue(nbrMessages);
			if (nbrMessages < nbrMessagesTotal) {
				return false;
			}

			this.nbrMessagesTotal = Math.max(this.nbrMessagesTotal, nbrMessages);
			if (nbrMessagesRead != nbrMessagesTotal && currentTopic != topicId) {
				unreadLabel.setText((nbrMessagesTotal - nbrMessagesRead) + " NEW"); //NON-NLS
				unreadLabel.setVisible(true);
				updateView();
			} else {
				unreadLabel.setVisible(false);
				this.nbrMessagesRead = nbrMessagesTotal;
				updateView();
			}
			return true;
		}

		public void activate() {
			if (currentTopic != topicId) {
				currentTopic = topicId;
				// The model is cleared before it is shown, so the messages are refilled from the
				// client's delivery after selectTopic.
				model.clear();
				messageList.setModel(model);
				// The bar's maximum is the total known before loading, so its value, the count so
				// far, reads as loading progress.
				progress.setMaximum(nbrMessagesTotal);
				client.selectTopic(topicId);
				updateButtonVisibility();
			}
		}

		private void updateView() {
			topicModel.update(topicId);
		}
	}

	private class Client extends AbstractClient {
		private Client(String username) {
			super(username);
			messageCellRenderer.setUsername(this.username);
		}

		@Override
		protected void onNewTopic(int topicId, String title, String description) {
			// Swing models and components may only be changed on the event thread. pack resizes
			// the window to fit the new topic list.
			SwingUtilities.invokeLater(() -> {
				topicModel.add(topicId, new Topic(topicId, title, description));
				pack();
			});
		}

		@Override
		protected void onNewMessageText(int topicId, int index, String fromUser, String message) {
			SwingUtilities.invokeLater(() -> {
				Topic topic = topicModel.get(topicId);
				if (topic != null) {
					topic.model.addElement(new Message(fromUser, message));
					
					// index+1 is the count of messages up to and including this one. When it
					// reaches the total, the normal view returns and the newest message is
					// scrolled into view.
					if (topic.updateMessageCount(index+1)) {
						MessagingClient.this.setCursor(Cursor.getDefaultCursor());
						messageScrollPane.setVisible(true);
						progress.setVisible(false);
						messageList.ensureIndexIsVisible(index);
					} else if (messageList.isVisible()) {
						// While loading, a wait cursor is shown and the progress bar replaces the
						// message pane in the same cell.
						MessagingClient.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						messageScrollPane.setVisible(false);
						progress.setVisible(true);
					}
				}
			});
		}

		@Override
		protected void onNewMessageCount(int topicId, int nbrMessages) {
			SwingUtilities.invokeLater(() -> {
				Topic topic = topicModel.get(topicId);
				if (topic != null) {
					// Only the counters and unread label change here; no message is added.
					topic.updateMessageCount(nbrMessages);
				}
			});
		}

		@Override
		protected void onDisconnected(Throwable cause) {
			// Show the error dialog on the EDT and wait for it before passing on the cause
			//noinspection ProhibitedExceptionCaught
			try {
				// invokeAndWait blocks this thread until the dialog is closed. If it fails, for
				// instance by being called on the event thread or by being interrupted, the catch
				// passes that failure to the base handler in place of the original cause.
				SwingUtilities.invokeAndWait(() ->
						JOptionPane.showMessageDialog(MessagingClient.this,
						cause.getClass().getSimpleName() + ": " + cause.getMessage(), //NON-NLS
						"Server disconnected", JOptionPane.ERROR_MESSAGE)); //NON-NLS
				super.onDisconnected(cause);
			} catch (Throwable err) {
				// Pass the failure on to the base handler instead
				super.onDisconnected(err);
			}
		}
	}
}
