/*
 * Exercises the page editor on a layout whose inner abs is an opengear data source with two
 * params, a file external object and a param task. build() writes the embedded file and a local
 * widget into a temp directory and builds the layout on the Swing thread with srcurl inside that
 * directory. Tests find a built component by its XMLElement client property and wrap it in an
 * Acceptor. They then either fill an ExistingElementOGLMLEditor from the registry and drive its
 * rows by label, or run an insert handler whose modal dialog answering() fills and confirms. Most
 * tests check the replacement elements the editors return; the data source test also checks the
 * changed context element.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.ExistingElementOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.tags.DefaultTagEditorRegistry;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.swing.DefaultElementFactory;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.TestSupport;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.dashlight.contexts.OpenGearContextFactory;
import com.tallarix.gear.param.OIDUtils;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

/** The edit mode's tag editors and insert handlers on a layout with an internal data source. */
public class EditorTest {
    /**
     * The inner abs with id local is the data source; param 0x100 has a range of 0 to 100, and the
     * eo reads data.txt by a relative url.
     */
    private static final String LAYOUT = "<abs><abs contexttype='opengear' id='local'><params>"
            + "<param oid='0x100' name='Level' type='INT32' constrainttype='INT_RANGE' min='0' max='100' value='10'/>"
            + "<param oid='0x102' name='Note' type='STRING' value='hi'/></params>"
            + "<eo oid='0x1' type='file' url='data.txt'/>"
            + "<param oid='0x100'><task tasktype='ogscript'>params.setValue(0x102, 0, 'x');</task></param></abs></abs>";

    private final List<Component> built = new ArrayList<>();
    /**
     * Root context built in build() and closed after each test.
     */
    private DevicePageContext page;
    /**
     * Temp directory holding data.txt and widgets/strip.xml, and named as the page's location
     * through srcurl.
     */
    private File dir;

    /** The target an edit or insert is made on: a built component with its element and context. */
    private static class Acceptor implements ISelectionAcceptor {
        final JComponent comp;
        final Element element;

        Acceptor(JComponent comp, Element element) {
            this.comp = comp;
            this.element = element;
        }

        @SuppressWarnings("unchecked")
        public IStyledElementContext<Component> getContext() {
            // The context comes from the component's populatedContext client property, and is null
            // if it was never set.
            return (IStyledElementContext<Component>) comp.getClientProperty("populatedContext");
        }

        public Element getElement() {
            return element;
        }

        public Component getComponent() {
            return comp;
        }

        public void markContextDirty() {
        }

        public void triggerRebuild(boolean full) {
        }
    }

    @Before
    public void build() throws Exception {
        dir = Files.createTempDirectory("editor").toFile();
        Files.write(new File(dir, "data.txt").toPath(), "embedded content".getBytes(StandardCharsets.UTF_8));
        new File(dir, "widgets").mkdir();
        // The widget descriptor strip, which shows up later as a button named Strip.
        Files.write(new File(dir, "widgets/strip.xml").toPath(),
                "<widgetdescriptor id='strip' name='Strip'><abs><param oid='.1'/></abs></widgetdescriptor>".getBytes(StandardCharsets.UTF_8));
        Element layout = TestSupport.parse(LAYOUT);
        SwingUtilities.invokeAndWait(() -> {
            try {
                page = new DevicePageContext(null, TestSupport.device(""), layout);
                // page.grid is never written; srcurl only places the page in the directory that
                // holds data.txt and widgets.
                URL src = new File(dir, "page.grid").toURI().toURL();
                page.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "srcurl", src);
                // Builds the layout's root component and keeps it in built for the lookups below.
                built.add(page.getOglmlElementFactory().getStyledElement(layout, page)[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @After
    public void close() throws Exception {
        SwingUtilities.invokeAndWait(page::close);
    }

    /** The acceptor of the first component built from an element with this tag and oid. */
    private Acceptor target(String tag, String oid) {
        // Matches on tag name and, when oid is not null, on the oid attribute; the first match is
        // taken, and get(0) fails if there is none.
        JComponent c = TestSupport.find(built, JComponent.class, j -> (j.getClientProperty("XMLElement") instanceof Element)
                && tag.equals(((Element) j.getClientProperty("XMLElement")).getTagName())
                && ((oid == null) || oid.equals(((Element) j.getClientProperty("XMLElement")).getAttribute("oid")))).get(0);
        return new Acceptor(c, (Element) c.getClientProperty("XMLElement"));
    }

    /** The acceptor of the internal data source's panel. */
    private Acceptor inner() {
        Acceptor outer = target("abs", null);
        // The inner abs is the outer panel's first child component, and its element is the first
        // abs element inside the outer element.
        return new Acceptor((JComponent) outer.comp.getComponent(0), (Element) outer.element.getElementsByTagName("abs").item(0));
    }

    /** The editor every registered provider filled for the element, as the page editor opens it. */
    private static ExistingElementOGLMLEditor editor(Acceptor at, Element element) {
        ExistingElementOGLMLEditor editor = new ExistingElementOGLMLEditor(at, element, at.comp);
        // Every registered tag editor adds its rows for the element, as when the page editor opens
        // it.
        DefaultTagEditorRegistry.getDefault().addAttributesToEditor(editor, at, null, OpenGearContextFactory.getSingleton());
        return editor;
    }

    /** The editor component on the row labelled text (the component after the label). */
    @SuppressWarnings("unchecked")
    private static <T extends Component> T row(Component ui, String text) {
        // Finds the label by exact text and returns the component after it in the same parent, so
        // each row must place its editor right after its label.
        JLabel label = TestSupport.find(List.of(ui), JLabel.class, l -> text.equals(l.getText())).get(0);
        Container row = label.getParent();
        return (T) row.getComponent(java.util.Arrays.asList(row.getComponents()).indexOf(label) + 1);
    }

    /** Runs call on the UI thread; fill answers the modal dialog titled title it shows, then OK. */
    private static <T> T answering(Callable<T> call, String title, Consumer<JDialog> fill) throws Exception {
        // call runs on the event thread through invokeLater, so a modal dialog it opens does not
        // block this thread.
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeLater(task);
        JDialog[] dialog = new JDialog[1];
        // Looks for a showing dialog with exactly this title, every 100 ms for up to 100 tries.
        for (int i = 0; (i < 100) && (dialog[0] == null); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                for (java.awt.Window w : java.awt.Window.getWindows())
                    if ((w instanceof JDialog) && w.isShowing() && title.equals(((JDialog) w).getTitle()))
                        dialog[0] = (JDialog) w;
            });
        }
        assertNotNull("dialog " + title, dialog[0]);
        // Filling and clicking OK on the event thread closes the dialog so call can return; its
        // result is awaited for up to ten seconds.
        SwingUtilities.invokeAndWait(() -> {
            fill.accept(dialog[0]);
            TestSupport.find(List.of(dialog[0]), AbstractButton.class, b -> "OK".equals(b.getText())).get(0).doClick();
        });
        return task.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void aParamTagEditBecomesTheReplacementAndLeavesTheElementUntilApplied() throws Exception {
        Acceptor at = target("param", "0x100");
        SwingUtilities.invokeAndWait(() -> {
            try {
                ExistingElementOGLMLEditor editor = editor(at, at.element);
                Component ui = editor.createEditorComponent();
                ((JTextField) row(ui, "Widget")).setText("spinner");
                ((AbstractButton) row(ui, "Run Tasks Onload")).doClick();
                // Setting Widget and toggling Run Tasks Onload must show up in the replacement,
                // which keeps the task child, while the live element stays unchanged.
                Element replacement = editor.createReplacement();
                assertEquals("spinner", replacement.getAttribute("widget"));
                assertEquals("true", replacement.getAttribute("runtasksonload"));
                assertEquals("the task list keeps the task", 1, replacement.getElementsByTagName("task").getLength());
                assertFalse("the element changes only when applied", at.element.hasAttribute("widget"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void anExternalObjectIsEmbeddedZippedAndUnembeddedThroughItsFixer() throws Exception {
        // An element without a component is edited through its container, as the page editor does.
        Acceptor at = inner();
        Element eo = (Element) at.element.getElementsByTagName("eo").item(0);
        SwingUtilities.invokeAndWait(() -> {
            try {
                ExistingElementOGLMLEditor editor = editor(at, eo);
                Component ui = editor.createEditorComponent();
                ((AbstractButton) row(ui, "Embedded")).doClick();
                ((AbstractButton) row(ui, "Gzip")).doClick();
                // Turning on Embedded and then Gzip reads data.txt, gzips it and stores it as
                // base64 text in place of the url.
                Element embedded = editor.createReplacement();
                assertEquals("base64", embedded.getAttribute("encoding"));
                assertEquals("true", embedded.getAttribute("zip"));
                assertFalse(embedded.hasAttribute("url"));
                // Decoding the base64 and gunzipping must give back the file's bytes exactly.
                byte[] data = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(embedded.getTextContent())))
                        .readAllBytes();
                assertArrayEquals("embedded content".getBytes(StandardCharsets.UTF_8), data);

                ExistingElementOGLMLEditor again = editor(at, embedded);
                ((AbstractButton) row(again.createEditorComponent(), "Embedded")).doClick();
                // Turning Embedded off on the embedded copy clears its text and drops the encoding
                // and zip attributes.
                Element plain = again.createReplacement();
                assertEquals("", plain.getTextContent());
                assertFalse(plain.hasAttribute("encoding") || plain.hasAttribute("zip"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void anEmbedOrRezipThatCannotReadTheContentStopsTheSave() throws Exception {
        Acceptor at = inner();
        Element eo = (Element) at.element.getElementsByTagName("eo").item(0);
        // A copy marked zip with base64 text; clicking Gzip on it makes the editor read that text
        // back as gzip data.
        Element notZipped = (Element) eo.cloneNode(true);
        notZipped.removeAttribute("url");
        notZipped.setAttribute("encoding", "base64");
        notZipped.setAttribute("zip", "true");
        notZipped.setTextContent("aGk=");
        // With data.txt deleted, embedding the eo has no content to read.
        assertTrue(new File(dir, "data.txt").delete());
        SwingUtilities.invokeAndWait(() -> {
            ExistingElementOGLMLEditor embed = editor(at, eo);
            ((AbstractButton) row(embed.createEditorComponent(), "Embedded")).doClick();
            // Both failures surface as OGLMLException from createReplacement, so no replacement is
            // produced to save.
            assertThrows(OGLMLException.class, embed::createReplacement);
            ExistingElementOGLMLEditor unzip = editor(at, notZipped);
            ((AbstractButton) row(unzip.createEditorComponent(), "Gzip")).doClick();
            assertThrows(OGLMLException.class, unzip::createReplacement);
        });
    }

    @Test
    public void aDataSourceChangeIsWrittenToTheContextElementAndTheRebuildUsesIt() throws Exception {
        // A second device file next to the page, with its own device name to check after the
        // rebuild.
        Files.write(new File(dir, "other.ogd").toPath(),
                "<device name='Other' id='other-1'><params><param oid='0x10' type='INT32' value='7'/></params></device>"
                        .getBytes(StandardCharsets.UTF_8));
        Acceptor inner = inner();
        // editContextType opens the Data Source dialog; the test picks Data file and types the
        // file name relative to the page.
        boolean changed = answering(() -> OpenGearContextFactory.getSingleton().editContextType(inner.getContext(), inner.comp,
                inner.element, new java.util.HashMap<>()), "Data Source", d -> {
                    TestSupport.find(List.of(d), AbstractButton.class, b -> "Data file".equals(b.getText())).get(0).doClick();
                    TestSupport.find(List.of(d), JTextField.class, JTextComponent::isEditable).get(0).setText("other.ogd");
                });
        assertTrue(changed);
        // The choice is written to the context element itself: objectid names the file and
        // subscriptions becomes false.
        assertEquals("other.ogd", inner.element.getAttribute("objectid"));
        assertEquals("false", inner.element.getAttribute("subscriptions"));
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Rebuilding the inner component makes it use the new objectid; the context is
                // then looked up again through a fresh inner().
                DefaultElementFactory.rebuildComponent(inner.comp);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("Other", new DeviceContextMatcher().getDevice(inner().getContext()).getDeviceName());
    }

    @Test
    public void eachInsertHandlerCreatesItsTag() throws Exception {
        Acceptor inner = inner();
        // The dialog's text field gets text and row 1 of its tree is selected, which must yield a
        // param tag for oid 0x102.
        Element view = answering(() -> new ParamInsertHandler().createBaseTag(inner), "Insert Parameter", d -> {
            JTree tree = TestSupport.find(List.of(d), JTree.class, t -> true).get(0);
            TestSupport.find(List.of(d), JTextField.class, t -> true).get(0).setText("not");
            tree.setSelectionRow(1);
        });
        assertEquals("param", view.getTagName());
        assertEquals(OIDUtils.getFrom("0x102"), OIDUtils.getFrom(view.getAttribute("oid")));

        // The widget handler returns a tag without a dialog; its widget is chosen in the editor
        // below.
        Element widget = new WidgetInsertHandler().createBaseTag(inner);
        SwingUtilities.invokeAndWait(() -> {
            try {
                ExistingElementOGLMLEditor editor = editor(inner, widget);
                Component ui = editor.createEditorComponent();
                // Until a widget is chosen, the editor reports this state message.
                assertEquals("Please select a widget", editor.getStateMessage());
                // The buttons are the local widgets; choosing the first listed ID (the page's) loads its widgets.
                JComboBox<?> ids = row(ui, "Context IDs");
                // With the first listed ID selected there is no Strip button; selecting local
                // makes it appear.
                ids.setSelectedIndex(0);
                assertTrue(TestSupport.find(List.of(ui), AbstractButton.class, b -> "Strip".equals(b.getText())).isEmpty());
                ids.setSelectedItem("local");
                TestSupport.find(List.of(ui), AbstractButton.class, b -> "Strip".equals(b.getText())).get(0).doClick();
                ((JTextField) row(ui, "Base OID")).setText("0x300");
                // The replacement is a widget tag naming strip, the typed base oid and the local
                // context.
                Element replacement = editor.createReplacement();
                assertEquals("widget", replacement.getTagName());
                assertEquals("strip", replacement.getAttribute("widgetid"));
                assertEquals("0x300", replacement.getAttribute("baseoid"));
                assertEquals("local", replacement.getAttribute("contextid"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // The Number wizard takes a name and a min,max pair as text.
        Element number = answering(() -> new ParamWizardInsertHandler(ParamWizardInsertHandler.InsertWizardType.Number)
                .createBaseTag(inner), "Insert Number", d -> {
                    List<JTextField> fields = TestSupport.find(List.of(d), JTextField.class, t -> true);
                    fields.get(0).setText("Volume");
                    // 5,50 sets the range, and the stored param must show max 50.
                    fields.get(1).setText("5,50");
                });
        // The new param is stored with the data source in the layout and given to its device.
        Element def = (Element) inner.element.getElementsByTagName("params").item(0).getLastChild();
        assertEquals("Volume", def.getAttribute("name"));
        assertEquals("INT_RANGE", def.getAttribute("constrainttype"));
        assertEquals("50", def.getAttribute("max"));
        assertEquals(def.getAttribute("oid"), number.getAttribute("oid"));
        assertEquals("slider-horizontal", number.getAttribute("widget"));
        // The new oid must also resolve on the data source's device, not only in the layout.
        assertNotNull(new DeviceContextMatcher().getDevice(inner.getContext()).getParam(OIDUtils.getFrom(def.getAttribute("oid"))));
    }
}
