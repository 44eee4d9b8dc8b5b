/*
 * Embeds a JavaFX web widget in a Swing panel: the constructor puts a JFXPanel in the center of a
 * BorderLayout and lets FXWidgetHelper build the scene with this panel as host, and the scene
 * reaches the screen through setScene. All other widget operations, such as setting content,
 * calling script methods, registering load handlers and reading configuration, pass straight to
 * the helper. The helper also holds the closed and loaded state, which setScene consults.
 */
package com.tallarix.gear.util;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.style.elementfactories.WidgetParamHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.concurrent.ExecutionException;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;

import javax.swing.JPanel;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;

public class FXWidgetSwing extends JPanel implements IJavaFXHost, IFXWidget {

    private static final long serialVersionUID = 582080606695619804L;

    /**
     * Transient, so serializing the panel skips the helper; a deserialized panel would have it
     * null.
     */
    private transient FXWidgetHelper widgetHelper;

    private JFXPanel fxPanel;

    public FXWidgetSwing(Element element,
        IStyledElementContext<Component> context) throws OGLMLException {
        super();
        setLayout(new BorderLayout());
        // fxPanel is created and added before createScene runs, because setScene, the host method
        // a scene is delivered through, writes into fxPanel.
        fxPanel = new JFXPanel();
        add(fxPanel, BorderLayout.CENTER);
        widgetHelper = new FXWidgetHelper(element, context);
        widgetHelper.createScene(this);
    }

    @Override
	public WebEngine getEngine() {
        return widgetHelper.getEngine();
    }

    @Override
	public void close() {
        // The JFXPanel is taken out of the Swing hierarchy first; after the helper reports closed,
        // any later setScene call is ignored.
        removeAll();
        widgetHelper.close();
    }

    @Override
    public void setScene(final Scene scene) {
        // A scene that arrives after close is dropped, so nothing is attached to the removed
        // panel.
        if (widgetHelper.isClosed()) {
            return;
        }
        if (fxPanel != null) {
            fxPanel.setScene(scene);
            // Each scene gets its own fixer bound to that scene's window; if the window is null,
            // the fixer does nothing.
            FXModalityFixer fxModalityFixer =
                new FXModalityFixer(scene.getWindow());
            fxModalityFixer.addFocusUngrabHandler();
        }
    }

	public void setUrl(String url) {
        widgetHelper.setUrl(url);
    }

    @Override
	public void addOnLoad(Function handler) {
        widgetHelper.addOnLoad(handler);
    }

    @Override
	public void addOnLoad(Scriptable scope, Function handler) {
        widgetHelper.addOnLoad(scope, handler);
    }

    @Override
	public Object call(String method, Object args) {
        return widgetHelper.call(method, args);
    }

    @Override
	public void callNoWait(String method, Object args) {
        widgetHelper.callNoWait(method, args);
    }

    @Override
	public void runAndWait(Runnable r) throws InterruptedException,
        ExecutionException {
        widgetHelper.runAndWait(r);
    }

    @Override
	public Object callWithCallback(String method, Object args,
        Function callback) {
        return widgetHelper.callWithCallback(method, args, callback);
    }

    @Override
	public Object callWithCallback(String method, Object args,
        Function callback, boolean wait) {
        return widgetHelper.callWithCallback(method, args,
            callback, wait);
    }

    @Override
	public boolean isLoaded() {
        return widgetHelper.isLoaded();
    }

    @Override
	public void setContent(String html) {
        widgetHelper.setContent(html);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.tallarix.gear.util.IFXWidget#getConfigOglml()
     */
    @Override
	public Element getConfigOglml() {
        return widgetHelper.getConfigOglml();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.tallarix.gear.util.IFXWidget#getConfigParams()
     */
    @Override
	public Param<?>[] getConfigParams() {
        return widgetHelper.getConfigParams();
    }

    @Override
	public IStyledElementContext<Component>  getContext() {
        // Narrows IFXWidget's ISimpleContext return type to the Swing element context the widget
        // was built with.
        return widgetHelper.getContext();
    }

    @Override
    public WidgetParamHelper getParamHelper() {
        return widgetHelper.getParamHelper();
    }

}
