/*
 * Turns an Android BluetoothClass into two readable labels, one for the major device family and
 * one for the specific device, computed once in the constructor and returned by the getters. Both
 * switches end in a default of "unknown", so every input gets a label and neither getter returns
 * null after construction. The stored BluetoothClass is read only during those two mapping calls.
 */
package com.quatadex.android.device;

import android.bluetooth.BluetoothClass;

/**
 * Maps bluetooth major and minor class values to string for readability.
 */
public class BluetoothDeviceClassMapper {

    /**
     * Kept so the mapping methods can read it; nothing reads it after construction.
     */
    private BluetoothClass bluetoothClass;
    /**
     * Lowercase family labels such as "phone" or "audio/video", or "unknown" for any major value
     * that is not listed.
     */
    private String majorClass;
    /**
     * Label for the specific device, e.g. "laptop"; several families share "uncategorized", so
     * read it together with majorClass.
     */
    private String minorClass;

    public String getMajorClass() {
        return majorClass;
    }

    public String getMinorClass() {
        return minorClass;
    }

    
    /**
     * Throws IllegalArgumentException for null before any field is set.
     */
    public BluetoothDeviceClassMapper(BluetoothClass bluetoothClass)
    {
    	if (bluetoothClass == null) {
            throw new IllegalArgumentException("Bluetooth class must not be null");
        }

        // Must be assigned before the two mapping calls, because they dereference it.
        this.bluetoothClass = bluetoothClass;
    	
        mapMajorClass();
        mapMinorClass();
    }

    private void mapMajorClass() {
        // getMajorDeviceClass keeps only the major bits, so every device of one family, e.g. any
        // phone, lands on the same case.
        switch (bluetoothClass.getMajorDeviceClass())
        {
	        // Each case label must be a compile-time int constant, which the
	        // BluetoothClass.Device.Major fields are.
	        case BluetoothClass.Device.Major.PHONE:
	            majorClass = "phone";
	            break;
	        case BluetoothClass.Device.Major.AUDIO_VIDEO:
	        	majorClass = "audio/video";
	        	break;
	        case BluetoothClass.Device.Major.COMPUTER:
	            majorClass = "computer";
	            break;
	        case BluetoothClass.Device.Major.HEALTH:
	            majorClass = "health";
	            break;
	        case BluetoothClass.Device.Major.IMAGING:
	            majorClass = "imaging";
	            break;
	        case BluetoothClass.Device.Major.MISC:
	            majorClass = "miscellaneous";
	            break;
	        case BluetoothClass.Device.Major.NETWORKING:
	        	majorClass = "networking";
				break;
	        case BluetoothClass.Device.Major.PERIPHERAL:
				majorClass = "peripheral";
				break;
	        case BluetoothClass.Device.Major.TOY:
				majorClass = "toy";
				break;
	        case BluetoothClass.Device.Major.UNCATEGORIZED:
				majorClass = "uncategorized";
				break;
	        case BluetoothClass.Device.Major.WEARABLE:
				majorClass = "wearable";
				break;
	        // These strings are what callers receive, so renaming one changes the output for every
	        // device of that family.
	        default:
	            majorClass = "unknown";
	            break;
        }
    }

    private void mapMinorClass() {
        // getDeviceClass returns the major and minor bits together, so each constant names one
        // device inside one family. The networking, imaging, peripheral and miscellaneous families
        // have no cases here, so their devices fall to "unknown".
        switch (bluetoothClass.getDeviceClass()) {

	        // Computer 
        	case BluetoothClass.Device.COMPUTER_DESKTOP:
				minorClass = "desktop";
				break;
        	case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
				minorClass = "handheld PC (PDA)";
				break;
        	case BluetoothClass.Device.COMPUTER_LAPTOP:
				minorClass = "laptop";
				break;
        	case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
				minorClass = "palm-size PC (PDA)";
				break;
        	case BluetoothClass.Device.COMPUTER_SERVER:
				minorClass = "server";
				break;
        	// Each group below also maps its own uncategorized constant to this same text, so
        	// minorClass alone can't tell the families apart.
        	case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
				minorClass = "uncategorized";
				break;
        	case BluetoothClass.Device.COMPUTER_WEARABLE:
				minorClass = "wearable";
				break;
        
        	// Audio & Video
        	case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
				minorClass = "car audio";
				break;
        	case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
				minorClass = "camcorder";
				break;
        	case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
				minorClass = "hands-free";
				break;
        	case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
				minorClass = "headphones";
				break;
        	case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
				minorClass = "Hi-Fi audio";
				break;
        	case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
				minorClass = "loudspeaker";
				break;
        	case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
				minorClass = "microphone";
				break;
        	case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
				minorClass = "portable audio";
				break;
        	case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
				// The " (?)" is part of the returned label, so code that compares minorClass
				// strings must match it exactly.
				minorClass = "set top box (?)";
				break;
        	case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
				minorClass = "uncategorized";
				break;
        	case BluetoothClass.Device.AUDIO_VIDEO_VCR:
				minorClass = "VCR";
				break;
        	case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
				minorClass = "video camera";
				break;
        	case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
				minorClass = "video conferencing";
				break;
        	case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
				minorClass = "video display & loudspeaker";
				break;
        	case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
				minorClass = "video gaming toy";
				break;
        	case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
				minorClass = "video monitor";
				break;
        	case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
				minorClass = "wearable headset";
				break;
        
        	// Health
        	case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
				minorClass = "blood pressure";
				break;
        	case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
				minorClass = "data display";
				break;
        	case BluetoothClass.Device.HEALTH_GLUCOSE:
				minorClass = "glucose";
				break;
        	case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
				minorClass = "pulse oximeter";
				break;
        	case BluetoothClass.Device.HEALTH_PULSE_RATE:
				minorClass = "pulse rate";
				break;
        	case BluetoothClass.Device.HEALTH_THERMOMETER:
				minorClass = "thermometer";
				break;
        	case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
				minorClass = "uncategorized";
				break;
        	case BluetoothClass.Device.HEALTH_WEIGHING:
				minorClass = "weighing";
				break;
        
        	// Phone
        	case BluetoothClass.Device.PHONE_CELLULAR:
				minorClass = "cellular";
				break;
        	case BluetoothClass.Device.PHONE_CORDLESS:
				minorClass = "cordless";
				break;
        	case BluetoothClass.Device.PHONE_ISDN:
				minorClass = "ISDN";
				break;
        	case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
				minorClass = "modem/gateway";
				break;
        	case BluetoothClass.Device.PHONE_SMART:
				minorClass = "smartphone";
				break;
        	case BluetoothClass.Device.PHONE_UNCATEGORIZED:
				minorClass = "uncategorized";
				break;
        
        	// Wearable
        	case BluetoothClass.Device.WEARABLE_GLASSES:
				minorClass = "glasses";
				break;
        	case BluetoothClass.Device.WEARABLE_HELMET:
				minorClass = "helmet";
				break;
        	case BluetoothClass.Device.WEARABLE_JACKET:
				minorClass = "jacket";
				break;
        	case BluetoothClass.Device.WEARABLE_PAGER:
				minorClass = "pager";
				break;
        	case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
				minorClass = "uncategorized";
				break;
        	case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
				minorClass = "wrist watch";
				break;
        
        	// Toy
        	case BluetoothClass.Device.TOY_CONTROLLER:
				minorClass = "controller";
				break;
        	case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
				minorClass = "doll action figure";
				break;
        	case BluetoothClass.Device.TOY_GAME:
				minorClass = "game";
				break;
        	case BluetoothClass.Device.TOY_ROBOT:
				minorClass = "robot";
				break;
        	case BluetoothClass.Device.TOY_UNCATEGORIZED:
				minorClass = "uncategorized";
				break;
        	case BluetoothClass.Device.TOY_VEHICLE:
				minorClass = "vehicle";
				break;
        
        	// Any other minor class
            default:
            	// Reached for devices in families that have no cases above and for any unlisted
            	// value; majorClass is still set on its own by mapMajorClass.
            	minorClass = "unknown";
                break;
        }
    }
}
