/*
 * Edits the task children of an element in a Swing list, holding deep copies so nothing touches
 * the document until commit. init must run first: it stores the context and owner document and
 * clones the matching children into the list model. The buttons and double-click add, edit, remove
 * and reorder those copies. Adding or editing a script opens a modal dialog built by editScript,
 * whose palette comes from the context's global script templates. As a replacement fixer,
 * fixReplacement swaps the replacement's task children for imported copies of the list, in list
 * order.
 */
package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.swing.context.AbstractSwingStyledElementContext;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.swingbean.dnd.ListTransferHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Edits the list of task children (ogScript by default) of an element. Tasks can be added,
 * edited, removed and reordered; on commit the list replaces the replacement's task children.
 */
public class TaskListEditor implements IReplacementFixer {
    /**
     * Default tasktype written on script tasks that do not already carry one.
     */
    public static final String OGSCRIPT = "ogscript";

    private final String tagName;
    private final CommandComboOption[] commands;
    /**
     * Detached clones of the task elements; the view shows this model directly, so its order is
     * the order written back.
     */
    private final DefaultListModel<Element> tasks = new DefaultListModel<>();
    private final JList<Element> list = new JList<>(tasks);
    private final JPanel panel = new JPanel(new BorderLayout());
    /**
     * Both are set by init; doc creates new task elements, so Add needs init to have run.
     */
    private IStyledElementContext<?> ctx;
    private Document doc;

    /**
     * @param commands presets offered in the script editor
     * @param offerTaskEditors whether the registered task editors are offered besides scripts
     */
    public TaskListEditor(String tagName, CommandComboOption[] commands, boolean offerTaskEditors) {
        this.tagName = tagName;
        this.commands = (commands != null) ? commands : new CommandComboOption[0];
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean sel, boolean focus) {
                // Shows a task by its trimmed text cut at the first newline, so a two-line script
                // appears as its first line followed by " ...".
                String text = ((Element) v).getTextContent().trim();
                int nl = text.indexOf('\n');
                return super.getListCellRendererComponent(l, (nl < 0) ? text : text.substring(0, nl) + " ...", i, sel, focus);
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2)
                    editSelected();
            }
        });

        JButton add = new JButton("Add...");
        add.addActionListener(e -> {
            JPopupMenu menu = new JPopupMenu();
            JMenuItem script = menu.add("ogScript");
            // A new script task starts as an empty element named tagName; addTask ignores the null
            // returned on cancel.
            script.addActionListener(a -> addTask(editScript(doc.createElement(tagName))));
            if (offerTaskEditors)
                for (ITaskEditor te : TaskEditorRegistry.getDefault().getTaskEditors())
                    menu.add(te.getName()).addActionListener(a -> addTask(te.createTask(panel, ctx, doc, tagName)));
            menu.show(add, 0, add.getHeight());
        });
        JButton edit = new JButton("Edit");
        edit.addActionListener(e -> editSelected());
        JButton remove = new JButton("Remove");
        remove.addActionListener(e -> {
            if (list.getSelectedIndex() >= 0)
                tasks.remove(list.getSelectedIndex());
        });
        JButton up = new JButton("Up");
        up.addActionListener(e -> move(-1));
        JButton down = new JButton("Down");
        down.addActionListener(e -> move(1));

        // One column of equal-sized buttons. The NORTH slot keeps them at the top of the east area
        // instead of stretching them to the list's height.
        JPanel buttons = new JPanel(new GridLayout(0, 1, 2, 2));
        for (JButton b : new JButton[] {add, edit, remove, up, down})
            buttons.add(b);
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);
        panel.setBorder(BorderFactory.createTitledBorder("Tasks"));
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        panel.add(east, BorderLayout.EAST);
    }

    /** Loads the task children of existing. */
    public void init(IStyledElementContext ctx, Element existing) throws OGLMLException {
        // A null element is rejected before any state changes, so a failed init keeps the previous
        // context and tasks.
        if (existing == null)
            throw new OGLMLException("No element to read tasks from");
        this.ctx = ctx;
        this.doc = existing.getOwnerDocument();
        tasks.clear();
        // Only direct element children named exactly tagName are loaded, each deep-cloned so list
        // edits stay off the document.
        for (Node n = existing.getFirstChild(); n != null; n = n.getNextSibling())
            if ((n instanceof Element) && tagName.equals(((Element) n).getTagName()))
                tasks.addElement((Element) n.cloneNode(true));
    }

    public Component getComponent() {
        return panel;
    }

    public String getFixerID() {
        return TaskListEditor.class.getName() + ":" + tagName;
    }

    public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {
        // The next sibling is captured first because a removed node no longer has siblings, and
        // reading it afterwards would end the loop early.
        for (Node n = replacement.getFirstChild(); n != null; ) {
            Node next = n.getNextSibling();
            if ((n instanceof Element) && tagName.equals(((Element) n).getTagName()))
                replacement.removeChild(n);
            n = next;
        }
        // Non-task children keep their places and the tasks are appended after them in list order.
        // Importing copies them, so the model can be committed again.
        for (int i = 0; i < tasks.size(); i++)
            replacement.appendChild(replacement.getOwnerDocument().importNode(tasks.get(i), true));
        return replacement;
    }

    private void addTask(Element task) {
        if (task != null) {
            tasks.addElement(task);
            // Selecting the new last row lets Edit, Remove or the move buttons act on it at once.
            list.setSelectedIndex(tasks.size() - 1);
        }
    }

    private void editSelected() {
        int i = list.getSelectedIndex();
        if (i >= 0) {
            // The dialog edits a clone, so cancelling leaves the stored task untouched; only OK
            // replaces the row.
            Element edited = editScript((Element) tasks.get(i).cloneNode(true));
            if (edited != null)
                tasks.set(i, edited);
        }
    }

    private void move(int delta) {
        // Moves by removing and reinserting; for example, i=2 with delta=-1 gives j=1. The bounds
        // test makes Up on the first row, Down on the last, or no selection (i=-1) do nothing.
        int i = list.getSelectedIndex(), j = i + delta;
        if ((i >= 0) && (j >= 0) && (j < tasks.size())) {
            tasks.add(j, tasks.remove(i));
            list.setSelectedIndex(j);
        }
    }

    /**
     * The script palette: a tab per template list and panel that the context's script globals
     * offer (e.g. the params templates and param tree); their entries are dragged into the script.
     */
    private JTabbedPane palette(List<IMustBeClosed> toClose) {
        JTabbedPane tabs = new JTabbedPane();
        // Only Swing contexts supply templates; any other context gets an empty palette.
        Map<String, Object> templates = (ctx instanceof AbstractSwingStyledElementContext)
                                        ? ((AbstractSwingStyledElementContext) ctx).getGlobalScriptTemplates() : new HashMap<>();
        templates.forEach((name, t) -> {
            // A template value may be an array; each entry is then handled as its own value.
            for (Object o : (t instanceof Object[]) ? (Object[]) t : new Object[] {t}) {
                if (o instanceof List) {
                    JList<Object> list = new JList<>(((List<?>) o).toArray());
                    list.setDragEnabled(true);
                    list.setTransferHandler(new ListTransferHandler() {
                        @Override
                        protected String objectToString(Object obj) {
                            // Dragged entries become text; a NamedChoice contributes its value
                            // string rather than its display form.
                            return (obj instanceof NamedChoice) ? ((NamedChoice) obj).getValueString() : String.valueOf(obj);
                        }
                    });
                    tabs.addTab(name, new JScrollPane(list));
                } else if (o instanceof Component) {
                    // Components become tabs directly, titled by their own name or else the
                    // template key; those needing cleanup are collected for the caller to close.
                    tabs.addTab((((Component) o).getName() != null) ? ((Component) o).getName() : name, (Component) o);
                    if (o instanceof IMustBeClosed)
                        toClose.add((IMustBeClosed) o);
                }
            }
        });
        tabs.setPreferredSize(new Dimension(260, 300));
        return tabs;
    }

    /** Shows the script of a task with the command presets; returns the task, or null on cancel. */
    private Element editScript(Element task) {
        JTextArea script = new JTextArea(task.getTextContent(), 12, 50);
        script.setFont(new Font(Font.MONOSPACED, Font.PLAIN, script.getFont().getSize()));
        JComboBox<CommandComboOption> presets = new JComboBox<>(commands);
        presets.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean sel, boolean focus) {
                super.getListCellRendererComponent(l, v, i, sel, focus);
                if (v != null) {
                    setIcon(((CommandComboOption) v).getIcon());
                    setToolTipText(((CommandComboOption) v).getDescription());
                }
                return this;
            }
        });
        JButton insert = new JButton("Insert");
        insert.addActionListener(e -> {
            CommandComboOption o = (CommandComboOption) presets.getSelectedItem();
            if (o == null)
                return;
            int at = script.getCaretPosition();
            script.insert(o.getCommand(), at);
            // Finds the placeholder inside the inserted command and selects it. For example,
            // command foo(NAME) with placeholder NAME inserted at caret 10 gives ph=4 and selects
            // 14 to 18.
            int ph = (o.getPlaceholder() == null) ? -1 : o.getCommand().indexOf(o.getPlaceholder());
            if (ph >= 0)
                script.select(at + ph, at + ph + o.getPlaceholder().length());
            script.requestFocusInWindow();
        });
        JPanel content = new JPanel(new BorderLayout(4, 4));
        // Without presets the combo and Insert button are left out of the dialog.
        if (commands.length > 0) {
            JPanel top = new JPanel(new BorderLayout(4, 4));
            top.add(presets, BorderLayout.CENTER);
            top.add(insert, BorderLayout.EAST);
            content.add(top, BorderLayout.NORTH);
        }
        content.add(new JScrollPane(script), BorderLayout.CENTER);
        List<IMustBeClosed> palettes = new ArrayList<>();
        content.add(palette(palettes), BorderLayout.EAST);
        int answer = JOptionPane.showConfirmDialog(panel, content, "ogScript Task", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Palette components are closed whatever the answer, since each dialog builds a new
        // palette.
        palettes.forEach(IMustBeClosed::close);
        if (answer != JOptionPane.OK_OPTION)
            return null;
        // An existing tasktype is kept. setTextContent then replaces all the task's children with
        // the single script text.
        if (!task.hasAttribute("tasktype"))
            task.setAttribute("tasktype", OGSCRIPT);
        task.setTextContent(script.getText());
        return task;
    }
}
