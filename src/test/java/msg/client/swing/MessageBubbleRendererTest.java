/*
 * Puts a JList of messages with the bubble renderer in a scroll pane, lays it out at two widths
 * and compares row heights. Each Swing step runs in its own SwingAccess.getConfined call.
 */
package msg.client.swing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;

import msg.client.Message;
import util.ui.SwingAccess;

class MessageBubbleRendererTest {

    private final DefaultListModel<Message> model = new DefaultListModel<>();
    private final JList<Message> list = new JList<>(model);
    private final JScrollPane pane = new JScrollPane(list);

    /**
     * The viewport is laid out after the pane, so the list receives the new width.
     */
    private void layOut(int width) {
        SwingAccess.getConfined(() -> {
            pane.setSize(width, 500);
            pane.doLayout();
            pane.getViewport().doLayout();
            return null;
        });
    }

    /** Read on a later turn of the event thread than the layout, as the list hears of its size then. */
    private int[] heights() {
        return SwingAccess.getConfined(() -> new int[] { list.getCellBounds(0, 0).height, list.getCellBounds(1, 1).height });
    }

    @Test
    void eachBubbleFitsItsMessageAtTheListsWidth() {
        list.setCellRenderer(new MessageBubbleRenderer(pane));
        layOut(600);
        SwingAccess.getConfined(() -> {
            model.addElement(new Message("bob", "short"));
            // 60 copies of a 16-character phrase make a 960-character message, which wraps to
            // several lines at either width.
            model.addElement(new Message("bob", "a long message, ".repeat(60)));
            return null;
        });
        int[] wide = heights();
        layOut(400);
        int[] narrow = heights();
        assertTrue(wide[1] > 2 * wide[0], wide[0] + " " + wide[1]);
        // A narrower list wraps the long message onto more lines, so its row grows.
        assertTrue(narrow[1] > wide[1], wide[1] + " " + narrow[1]);
    }
}
