package com.tallarix.gear.uitools;

import com.tallarix.gear.param.AlarmTable;

/** An entry field that can take a new alarm table in place. */
public interface IUpdatableAlarmUI {
    boolean updateAlarmData(AlarmTable alarms, Number data);
}
