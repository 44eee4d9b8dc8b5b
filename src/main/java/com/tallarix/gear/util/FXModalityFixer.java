package com.tallarix.gear.util;

import com.sun.javafx.stage.FocusUngrabEvent;
import com.sun.javafx.stage.StageHelper;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * After this window loses a focus grab, each unfocused application-modal stage it owns asks for
 * focus again. A null window gets no filter.
 */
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
        // Every open stage is scanned, but only application-modal stages owned by this window are
        // touched.
        ObservableList<Stage> stageList = StageHelper.getStages();
        for (Stage s : stageList) {
            if (s.getModality() == Modality.APPLICATION_MODAL
                    && s.getOwner() == window && !s.isFocused()) {
                s.requestFocus();
            }
        }
	}
}
