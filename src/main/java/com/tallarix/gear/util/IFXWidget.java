/*
 * Contract for a script-driven web widget: it takes a URL or HTML content, runs named script
 * methods with or without waiting, registers load handlers, and exposes its WebEngine, its
 * configuration element and its parameters. As an IMustBeClosed it has to be closed when no longer
 * used, and FXWidgetSwing then ignores further scenes.
 */
package com.tallarix.gear.util;

import com.tallarix.common.oglml.utils.IUrlAcceptor;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.style.elementfactories.WidgetParamHelper;

import java.util.concurrent.ExecutionException;

import javafx.scene.web.WebEngine;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;

public interface IFXWidget extends IUrlAcceptor, IMustBeClosed {

    public void addOnLoad(Function handler);

    /**
     * The scope form gives the handler a caller-supplied Rhino scope; the single-argument form
     * leaves the scope to the implementation.
     */
    public void addOnLoad(Scriptable scope,
        Function handler);

    public Object call(String method, Object args);

    public void callNoWait(String method, Object args);

    /**
     * Both checked exceptions come from waiting on r.
     */
    public void runAndWait(Runnable r) throws InterruptedException,
        ExecutionException;

    public Object callWithCallback(String method, Object args,
        Function callback);

    /**
     * The extra flag picks between waiting and not waiting for the call; the three-argument
     * overload leaves the choice to the implementation.
     */
    public Object callWithCallback(String method, Object args,
        Function callback, boolean wait);

    public boolean isLoaded();

    public void setContent(String html);

    /**
     * Returns the node of widget's config oglml element.
     *
     * @return the node of widget's config element.
     */
    public Element getConfigOglml();

    public Param<?>[] getConfigParams();

    /**
     * Implementations may return a narrower type, as FXWidgetSwing returns its styled element
     * context.
     */
    public ISimpleContext getContext();

    public WidgetParamHelper getParamHelper();

    public WebEngine getEngine();
}
