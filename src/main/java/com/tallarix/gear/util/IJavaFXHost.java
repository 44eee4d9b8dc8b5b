package com.tallarix.gear.util;

import javafx.scene.Scene;

/**
 * The Swing-side host that shows the JavaFX scene a web widget builds on the FX thread.
 */
public interface IJavaFXHost {

    void setScene(Scene scene);
}
