package msg.client.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import msg.client.Message;

/**
 * Custom renderer for the messages in a topic.
 */
@SuppressWarnings("serial")
class MessageBubbleRenderer implements ListCellRenderer<Message> {
	/**
	 * Only sets the text area's initial preferred height; line wrap lets longer messages span more
	 * rows.
	 */
	private static final int MESSAGE_LINES          = 3; // initial number of rows for text areas
	/**
	 * Left or right gap that shifts a bubble toward its author's side, so local and other users'
	 * messages sit on opposite sides.
	 */
	private static final int MESSAGE_BUBBLE_INDENT  = 80;
	private static final int WIDTH_SAFETY_MARGIN    = 100; // subtracted from the scroll pane width
	private static final Border BUBBLE_BORDER_OTHER_USER = new LineBorder(Color.WHITE, 8, true);
	private static final Border BUBBLE_BORDER_LOCAL_USER = new LineBorder(MessagingClient.SELECTION_COLOR, 8, true);
	private static final Border OUTER_BORDER_OTHER_USER = new EmptyBorder( 8,                    0, 0, MESSAGE_BUBBLE_INDENT);
	private static final Border OUTER_BORDER_LOCAL_USER = new EmptyBorder( 8, MESSAGE_BUBBLE_INDENT, 0, 0);

	private final JScrollPane messageScrollPane;
	private String username = null;
	private final JLabel userLabel = new JLabel();
	private final JTextArea textArea = new JTextArea();
	/**
	 * One shared panel is reconfigured and returned for every cell, so every visible property must
	 * be set on each call or a previous message's state leaks into the next cell.
	 */
	private final JPanel prototype = new JPanel(new BorderLayout()) {
		@Override
		public Dimension getPreferredSize() {
			// Width is the scroll pane width minus a safety margin; the height is that of this
			// message's wrapped lines (see getListCellRendererComponent).
			final int maxWidth = messageScrollPane.getWidth() - WIDTH_SAFETY_MARGIN;
			return new Dimension(maxWidth, super.getPreferredSize().height);
		}
	};

	public MessageBubbleRenderer(JScrollPane messageScrollPane) {
		this.messageScrollPane = messageScrollPane;

		userLabel.setFont(MessagingClient.USERNAME_FONT);
		userLabel.setForeground(MessagingClient.USERNAME_COLOR);
		userLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
		prototype.add(userLabel, BorderLayout.NORTH);

		textArea.setRows(MESSAGE_LINES);
		textArea.setFont(MessagingClient.MESSAGE_FONT);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setFocusable(false);
		textArea.setEditable(false);
		prototype.add(textArea, BorderLayout.CENTER);

		// The list measures its cells again only when its contents or settings change, so a new
		// width, of the window or as the scroll bar comes or goes, is handed on as such a change.
		// A new height alone, as each message makes, has been measured already.
		JList<?> list = (JList<?>) messageScrollPane.getViewport().getView();
		list.addComponentListener(new ComponentAdapter() {
			private int measuredWidth = -1;

			@Override
			public void componentResized(ComponentEvent e) {
				if (list.getWidth() != measuredWidth) {
					measuredWidth = list.getWidth();
					list.setFixedCellHeight(0);
					list.setFixedCellHeight(-1);
				}
			}
		});
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * The model is cast to DefaultListModel to read the previous element; any other model type
	 * fails here.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Component getListCellRendererComponent(JList<? extends Message> list, Message value, int index, boolean isSelected, boolean cellHasFocus) {
		try {
			DefaultListModel<Message> model = (DefaultListModel<Message>) list.getModel();

			// Show the username only if:
			// - This is the first message in the list;
			// - Previous message was from another user.
			final boolean showUserLabel = 0 == index || !model.get(index - 1).user.equals(value.user);

			// Show different background and reverse alignment if the local user is the author
			final boolean isLocalUser = value.user.equals(username);

			// Visibility must be set before the panel's preferred size is asked, because the
			// username row adds to its height.
			userLabel.setVisible(showUserLabel);
			if (showUserLabel) {
				userLabel.setText(value.user);
				userLabel.setHorizontalAlignment(isLocalUser? SwingConstants.RIGHT : SwingConstants.LEFT);
			}
			textArea.setText(value.message);
			textArea.setBackground(isLocalUser? MessagingClient.SELECTION_COLOR : Color.WHITE);
			textArea.setBorder(isLocalUser? BUBBLE_BORDER_LOCAL_USER : BUBBLE_BORDER_OTHER_USER);
			prototype.setBorder(isLocalUser? OUTER_BORDER_LOCAL_USER : OUTER_BORDER_OTHER_USER);
			// The list paints the cell across its whole width, so the text area is given the width
			// it has there before the panel's preferred height is asked.
			Insets listInsets = list.getInsets(), cellInsets = prototype.getInsets();
			textArea.setSize(list.getWidth() - listInsets.left - listInsets.right - cellInsets.left - cellInsets.right, Short.MAX_VALUE);

		} catch (ClassCastException e) {
			// The error is logged and rethrown so the list still sees the failure.
			System.err.println("internal error");
			throw e;
		}
		return prototype;
	}
}
