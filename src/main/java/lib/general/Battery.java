package lib.general;

import android.content.Context;
import android.os.BatteryManager;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Battery {
    public static Battery mInstance;
    private static int mBatteryLevel;
    private Cocos2dxActivity app = null;

    /**
     * Returns the value read in Init, or 0 before Init.
     */
    public static int Level() {
        return mBatteryLevel;
    }

    // Reads the battery capacity in percent and reports it
    private void RefreshBattery() {
        // The capacity is 0 to 100. It is read only from Init.
        mBatteryLevel = ((BatteryManager) this.app.getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        Bridge.obj().Emit("RefreshBattery", String.valueOf(mBatteryLevel));
    }

    public void Init(Cocos2dxActivity cocos2dxActivity) {
        this.app = cocos2dxActivity;
        RefreshBattery();
    }

    public static Battery obj() {
        if (mInstance == null) {
            mInstance = new Battery();
        }
        return mInstance;
    }
}
