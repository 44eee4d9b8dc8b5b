/*
 * Shows a button that opens a balloon tip holding a static menu, fetched by menu ID from the
 * default parameter source's menu builder for this view's context. The constructor makes the
 * button the balloon's trigger and sets the container as its owner. The balloon builds its
 * contents lazily through createBalloonContents, and close shuts the balloon before closing the
 * base view.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.widgets.BalloonTipControl;
import com.tallarix.gear.dashlight.AbstractDataView;
import com.tallarix.gear.dashlight.DataView;
import com.tallarix.gear.dashlight.LabelInfo;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JComponent;

public class BalloonPopupMenu extends AbstractDataView implements DataView {

    private BalloonTipControl balloonControl = null;

    private JButton button;

    private int staticMenuID;

    private LabelInfo label = new LabelInfo();

    private boolean allowOGLML = false;

    private int tabPosition;

    public BalloonPopupMenu(String title, IStyledElementContext<Component> oglmlContainer, IParamViewManager viewManager,
            int menuID, boolean oglml, int tabPosition) {
        super(oglmlContainer, viewManager);
        this.tabPosition = tabPosition;

        allowOGLML = oglml;
        this.staticMenuID = menuID;

        button = new JButton(title);

        // The field initializer has just set balloonControl to null, so the control is created
        // here; getBalloonControl uses the same lazy creation.
        if (balloonControl == null) {
            createBalloonControl();
        }

        balloonControl.addTrigger(button);
        balloonControl.setOwner(oglmlContainer);

        initComplete();
    }

    @Override
    public void close() {
        if (this.balloonControl != null) {
            this.balloonControl.close();
        }
        super.close();
    }

    protected void createBalloonControl() {
        // The anonymous subclass hands content creation back to this view, so a subclass can
        // override createBalloonContents to change what the balloon shows.
        this.balloonControl = new BalloonTipControl() {
            protected Component createBalloonContents() {
                return BalloonPopupMenu.this.createBalloonContents();
            }
        };
    }

    /** Creates the contents of the balloon from the static menu. */
    protected Component createBalloonContents() {
        // The menu builder's result is cast to Component; the OGLML flag and tab position given to
        // the constructor are passed through unchanged.
        return (Component) DefaultParamSource.getParamSource().getMenuBuilder(getContext()).getMenu(getContext(), staticMenuID,
                allowOGLML, tabPosition);
    }

    // Accessor

    public BalloonTipControl getBalloonControl() {
        if (balloonControl == null) {
            createBalloonControl();
        }
        return balloonControl;
    }

    @Override
    public void setEditable(boolean editable) {

    }

    @Override
    public LabelInfo getLabelText() {
        return label;
    }

    @Override
    public int getFillHint() {

        return 0;
    }

    @Override
    public JComponent getControl() {
        return button;
    }

    @Override
    public String getID() {

        return null;
    }

}
