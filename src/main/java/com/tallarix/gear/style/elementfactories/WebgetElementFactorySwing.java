/*
 * Builds a JavaFX-backed "webget" component for Swing screens and provides editor support for
 * webget tags. When the "disable-javafx" system property is exactly "true" it returns a plain
 * label instead. Otherwise it creates an FXWidgetSwing in a sub-context of the element. It
 * registers cleanup that closes the widget and then, on the JavaFX application thread,
 * reflectively calls dispose on the WebEngine's private page object. On the editor side it renders
 * the widget's config OGLML into a "Webget Config" panel, or falls back to the param helper, and
 * installs a replacement fixer that writes the helper's values onto the saved element.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.ExistingElementOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.swing.context.AbstractSwingStyledElementContext;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.dashlight.ParamViewException;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.util.FXWidgetSwing;

import java.awt.Component;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

public class WebgetElementFactorySwing implements IStyledElementFactory<Component>, ITagEditorProvider {

    public WebgetElementFactorySwing() {
        // With implicit exit off, the JavaFX runtime keeps running after its last JavaFX window
        // closes, so later webgets hosted in Swing can still use it; each constructor call sets
        // this again.
        Platform.setImplicitExit(false);
        makePageFieldAccessible();
    }

	public static final String TAG_NAME = "webget";
	
	/**
	 * page stays null if the lookup in makePageFieldAccessible fails, and cleanup then skips
	 * disposal. dispose is looked up once, from the class of the first page object disposed, and
	 * reused for every later one.
	 */
	private Field page;
	private Method dispose;
	
	/**
	 * Makes the private "page" field of WebEngine accessible so the page can be disposed on close.
	 */
	public void makePageFieldAccessible() {
	    try {
            page = WebEngine.class.getDeclaredField("page");
            page.setAccessible(true);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
	}

	@Override
	public Component[] getStyledElement(final Element element, final IStyledElementContext<Component> context) throws OGLMLException {

		final String disable = System.getProperty("disable-javafx");
		// Only the exact string "true" disables JavaFX; an absent property or any other value goes
		// on to build the real widget.
		if ("true".equals(disable)) {
			return new Component[] { new JLabel("disabled") };
		}
		// Own sub-context: config params, their owner and the stored-value helper stay per webget.
		final FXWidgetSwing widget = new FXWidgetSwing(element, context.createSubContext(element));
		// widget.close() runs on the thread that closes the context. Reading the engine and
		// disposing its page are queued with Platform.runLater so they happen on the JavaFX
		// application thread.
		context.addElementToCleanUp(new IMustBeClosed() {

            @Override
            public void close() {
                widget.close();
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {
                        WebEngine engine;
                        engine = widget.getEngine();
                        if (page != null && widget != null && engine != null) {
                            try {
                                Object webPage = page.get(engine);
                                if (webPage != null) {
                                    if (dispose == null) {
                                        // getDeclaredMethod finds dispose only if it is declared
                                        // on the page object's own class; otherwise
                                        // NoSuchMethodException is printed and nothing is
                                        // disposed.
                                        dispose = webPage.getClass().getDeclaredMethod("dispose");
                                    }
                                    dispose.invoke(webPage);
                                }
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
		    
		});
		return new Component[] {widget};
	}

	@Override
	public boolean addAttributesToEditor(final IOGLMLEditor editor, final ISelectionAcceptor acceptor, final ISelectionDropEvent event) {
		try {
			final Component beingEdited = editor.getComponentBeingEdited();
			// Only an FXWidgetSwing carries the config OGLML and params this editor needs; any
			// other component gets no webget attributes.
			if (!(beingEdited instanceof FXWidgetSwing)) {
				return false;
			}
			final FXWidgetSwing fx = (FXWidgetSwing) beingEdited;
			final Element configOglml = fx.getConfigOglml();
			final Param[] params = fx.getConfigParams();
			
			// The editor context is registered for cleanup with the editor. In the config-OGLML
			// path it is also closed at once when rendering produces nothing.
			final IStyledElementContext<Component> editorCtx = fx.getContext().createSubContext(configOglml);
			
			editor.addElementToCleanUp(editorCtx);
			
			if (configOglml != null) {
				Component[] comps = null;
				try {
					// waitToLoad is set before rendering. For Swing contexts, runOnLoads is then
					// called explicitly once the components exist.
					editorCtx.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "waitToLoad", Boolean.TRUE);
					comps = editorCtx.getOglmlElementFactory().getStyledElement(configOglml, editorCtx);

					if (editorCtx instanceof AbstractSwingStyledElementContext) {
						((AbstractSwingStyledElementContext)editorCtx).runOnLoads(null);
					}

				} catch (OGLMLException e) {
					e.printStackTrace();
				}
				// An OGLMLException leaves comps null, so a failed render follows the same path as
				// an empty one: the context is closed and false is returned.
				if (comps == null || comps.length == 0) {
				    editorCtx.close();
				    return false;
				}
				final JPanel editorPanel = editor.getComponentForCategory("Tag Attributes", "Webget Config");
				for (Component c : comps) {
					// Each rendered config component becomes one parameter row, labelled by its
					// component name.
					ExistingElementOGLMLEditor.addParameter(editorPanel, c.getName(), c, true, false);

				}
			} else if (params == null || params.length == 0 || !fx.getParamHelper().simpleAddParamsToEditor(editor, editorCtx, params)) {
				// Without config OGLML, the widget is editable only when it has at least one param
				// and simpleAddParamsToEditor succeeds. Otherwise false is returned and no
				// replacement fixer is installed.
				return false;
			}
			editor.addReplacementFixer(new IReplacementFixer() {

				@Override
				public String getFixerID() {
					return null;
				}

				@Override
				public Element fixReplacement(final IOGLMLEditor editor, final Element replacement) throws OGLMLException {
					if (replacement == null) {
						return null;
					}
					// The values edited through the param helper are written onto the replacement
					// element, so they persist in the saved tag; a null replacement passes through
					// as null.
					fx.getParamHelper().storeValuesTo(replacement);
					return replacement;
				}
				
			});
			
			return true;
		} catch (OGLMLException | ParamViewException ex) {
			ex.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean canEdit(final IOGLMLEditor editor, final ISelectionAcceptor acceptor, final ISelectionDropEvent event) {
		// Editing is offered only for an existing element whose tag name is exactly "webget"; when
		// there is no existing element the result is false.
		if (editor.getExistingElement() != null && editor.getExistingElement().getTagName().equals(TAG_NAME)) {
			return true;
		}
		return false;
	}
	
	
		
}
