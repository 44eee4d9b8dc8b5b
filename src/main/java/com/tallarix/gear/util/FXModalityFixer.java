/*
 * Keeps application-modal stages in front of the window that owns them: a filter installed on that
 * window catches focus-ungrab events and hands focus back to any such stage that has lost it. The
 * window is fixed at construction, and addFocusUngrabHandler must be called to install the filter.
 */
package com.tallarix.gear.util;

import com.sun.javafx.stage.FocusUngrabEvent;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

@SuppressWarnings("restriction")
public class FXModalityFixer {

    private Window   window;

    public FXModalityFixer(Window window) {
        this.window = window;
    }

	public void addFocusUngrabHandler() {
		if (window == null) {
			return;
		}
        // Each call adds another filter, so calling this twice makes each event refocus the stages
        // twice.
        window.addEventFilter(FocusUngrabEvent.ANY, new EventHandler<FocusUngrabEvent>() {

            @Override
            public void handle(FocusUngrabEvent event) {
                handleFocusUngrabEvent(event);
            }
        });
	}

	private void handleFocusUngrabEvent(FocusUngrabEvent event) {
		if (window == null) {
			return;
		}
        java.util.List<Stage> stageList = new java.util.ArrayList<Stage>();
        // The stages are copied into a separate list before any focus request is made, so the loop
        // below never walks the live window list.
        Window.getWindows().forEach(w -> { if (w instanceof Stage) stageList.add((Stage) w); });
        for (Stage s : stageList) {
            // Only stages whose owner is exactly this window are refocused; modal stages of other
            // windows and ones already focused are left alone.
            if (s.getModality() == Modality.APPLICATION_MODAL
                    && s.getOwner() == window && !s.isFocused()) {
                s.requestFocus();
            }
        }
	}
}
