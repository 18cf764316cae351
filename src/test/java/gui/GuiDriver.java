/*
 * Drives the real window in tests: starts it through SplgGrouperGui.main, finds its components by
 * their texts, answers its file dialogs and message boxes, and waits for the engine runs.
 */
package gui;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

final class GuiDriver implements AutoCloseable {

    final SplgGrouperGui frame;

    private GuiDriver(SplgGrouperGui frame) {
        this.frame = frame;
    }

    /** Starts the program as a user does, with these command line arguments. */
    static GuiDriver start(String... args) {
        List<Frame> before = List.of(Frame.getFrames());
        SplgGrouperGui.main(args);
        AtomicReference<SplgGrouperGui> found = new AtomicReference<>();
        waitUntil(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof SplgGrouperGui && f.isShowing() && !before.contains(f)) found.set((SplgGrouperGui) f);
            }
            return found.get() != null;
        });
        return new GuiDriver(found.get());
    }

    @Override
    public void close() {
        onEdt(() -> {
            frame.dispose();
            return null;
        });
    }

    static <T> T onEdt(Callable<T> action) {
        AtomicReference<T> result = new AtomicReference<>();
        try {
            if (SwingUtilities.isEventDispatchThread()) return action.call();
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(action.call());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result.get();
    }

    /** Polls the condition on the event dispatch thread until it holds, for at most 30 s. */
    static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for the window");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void collect(Component c, Class<?> type, List<Component> into) {
        if (type.isInstance(c) && c.isShowing()) into.add(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) collect(child, type, into);
        }
    }

    /** The texts of all labels that are showing, top to bottom as the window adds them. */
    List<String> labels() {
        return onEdt(() -> {
            List<Component> all = new ArrayList<>();
            collect(frame, JLabel.class, all);
            List<String> texts = new ArrayList<>();
            for (Component c : all) texts.add(((JLabel) c).getText());
            return texts;
        });
    }

    /** The first showing component of this type that passes the test, top to bottom. */
    <T> T find(Class<T> type, Predicate<T> test) {
        return onEdt(() -> {
            List<Component> all = new ArrayList<>();
            collect(frame, type, all);
            for (Component c : all) {
                if (test.test(type.cast(c))) return type.cast(c);
            }
            throw new AssertionError("no such " + type.getSimpleName() + " in the window");
        });
    }

    /** The showing button, radio button or check box with this text. */
    AbstractButton button(String text) {
        return find(AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** The showing combo box whose first item is this text. */
    @SuppressWarnings("unchecked")
    JComboBox<String> combo(String firstItem) {
        return find(JComboBox.class, box -> box.getItemCount() > 0 && firstItem.equals(box.getItemAt(0)));
    }

    static List<String> items(JComboBox<String> box) {
        return onEdt(() -> {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < box.getItemCount(); i++) items.add(box.getItemAt(i));
            return items;
        });
    }

    void click(AbstractButton b) {
        onEdt(() -> {
            b.doClick();
            return null;
        });
    }

    private static JDialog modalDialog() {
        AtomicReference<JDialog> found = new AtomicReference<>();
        waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) found.set((JDialog) w);
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** Clicks the button and picks these files (or a folder) in the file dialog it opens. */
    void choose(AbstractButton b, File... files) {
        SwingUtilities.invokeLater(b::doClick);
        JDialog dialog = modalDialog();
        onEdt(() -> {
            List<Component> choosers = new ArrayList<>();
            collect(dialog, JFileChooser.class, choosers);
            JFileChooser chooser = (JFileChooser) choosers.get(0);
            if (chooser.isMultiSelectionEnabled()) chooser.setSelectedFiles(files);
            else chooser.setSelectedFile(files[0]);
            chooser.approveSelection();
            return null;
        });
    }

    /** Waits for a message box, returns its message and closes it. */
    String takeMessage() {
        JDialog dialog = modalDialog();
        return onEdt(() -> {
            List<Component> panes = new ArrayList<>();
            collect(dialog, JOptionPane.class, panes);
            String message = String.valueOf(((JOptionPane) panes.get(0)).getMessage());
            dialog.dispose();
            return message;
        });
    }
}
