/*
 * Turns a remote device's Bluetooth class into a two-part localized label of the form "major >
 * minor". The constructor captures the device's class and the resources once, and describe then
 * switches on the combined major-and-minor code. Each case joins two string resources with " > ".
 * Any code without a case of its own falls to a pair of uncategorized labels, including every code
 * in a major group that has no cases here.
 */
package com.dorsanor.app.btexplorer;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;

/**
 * This class is used to describe the Bluetooth
 * devices "class" within a human-readable string.
 * The device class describes the major and minor
 * device categories.
 * 
 */
final class DeviceClassDescriber
{
	/**
	 * Captured once, so later calls to describe all work from the class the device reported at
	 * construction.
	 */
	private BluetoothClass deviceClass = null;
	
	/**
	 * Kept for the string lookups in describe, so labels follow the resources' current locale each
	 * time describe runs.
	 */
	private Resources resources = null;
	
	/**
	 * Constructs a new class describer that will decode
	 * the remote device class into a human readable string.
	 * 
	 * @param device a Bluetooth device.
	 * @param context the Activity's Context.
	 */
	DeviceClassDescriber(BluetoothDevice device, Context context)
	{
		// The class is read from the device here, and describe reads it again only through this
		// field.
		this.deviceClass = device.getBluetoothClass();
		this.resources = context.getResources();
	}
	
	/**
	 * Describes the device class.
	 * 
	 * @return the device class description.
	 */
	String describe()
	{
		// Every branch, including the default, assigns this before the switch ends, so a non-null
		// string is always returned.
		String description = null;
		
		// getDeviceClass yields the major and minor bits as one value, and each case matches a
		// full pair. A device with a known major group but an unlisted minor code therefore falls
		// to the default, not to that group's uncategorized case.
		switch ( this.deviceClass.getDeviceClass() ) 
		{
			// Devices in the Computer major class
			case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
				// Each case builds the major label, " > ", then the minor label. If the two
				// strings were "Computer" and "Uncategorized", this case would give "Computer >
				// Uncategorized".
				description = resources.getString( R.string.major_minor_device_class_computer   ) + " > " +
				              resources.getString( R.string.major_minor_device_class_uncategorized  );
				break;
			case BluetoothClass.Device.COMPUTER_DESKTOP:
				description = resources.getString( R.string.major_minor_device_class_computer  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_desktop   );
				break;
			case BluetoothClass.Device.COMPUTER_SERVER:
				description = resources.getString( R.string.major_minor_device_class_computer  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_server    );
				break;
			case BluetoothClass.Device.COMPUTER_LAPTOP:
				description = resources.getString( R.string.major_minor_device_class_computer  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_laptop    );
				break;
			case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
				description = resources.getString( R.string.major_minor_device_class_computer        ) + " > " +
				              resources.getString( R.string.major_minor_device_class_handheld_pc_pda   );
				break;
			case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
				description = resources.getString( R.string.major_minor_device_class_computer        ) + " > " +
				              resources.getString( R.string.major_minor_device_class_palm_size_pc_pda   );
				break;
			// This case reuses the wearable string as its minor label, the same string that serves
			// as the major label for the Wearable group below. Its result is therefore "computer
			// label > wearable label", which differs from "wearable label > ..." only in word
			// order.
			case BluetoothClass.Device.COMPUTER_WEARABLE:
				description = resources.getString( R.string.major_minor_device_class_computer  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_wearable  );
				break;
				
				// Devices in the Phone major class
			case BluetoothClass.Device.PHONE_UNCATEGORIZED:
				// Uncategorized members of a listed major group keep their major label and use the
				// shared uncategorized string only as the minor half, unlike the default case.
				description = resources.getString( R.string.major_minor_device_class_phone      ) + " > " +
				              resources.getString( R.string.major_minor_device_class_uncategorized  );
				break;
			case BluetoothClass.Device.PHONE_CELLULAR:
				description = resources.getString( R.string.major_minor_device_class_phone     ) + " > " +
				              resources.getString( R.string.major_minor_device_class_cellular  );
				break;
			case BluetoothClass.Device.PHONE_CORDLESS:
				description = resources.getString( R.string.major_minor_device_class_phone     ) + " > " +
				              resources.getString( R.string.major_minor_device_class_cordless  );
				break;
			// Phone cases differ only in the minor string; the phone major string comes first in
			// all six.
			case BluetoothClass.Device.PHONE_SMART:
				description = resources.getString( R.string.major_minor_device_class_phone  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_smart  );
				break;
			case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
				description = resources.getString( R.string.major_minor_device_class_phone           ) + " > " +
				              resources.getString( R.string.major_minor_device_class_modem_or_gateway  );
				break;
			case BluetoothClass.Device.PHONE_ISDN:
				description = resources.getString( R.string.major_minor_device_class_phone  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_isdn  );
				break;
				
				// Devices in the Audio/Video major class
			case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
				// The Audio/Video group has the most cases, and all of them start with the same
				// audio_video string resource.
				description = resources.getString( R.string.major_minor_device_class_audio_video      ) + " > " +
				              resources.getString( R.string.major_minor_device_class_uncategorized  );
				break;
			// Headset, hands-free, microphone, loudspeaker and headphones each get their own minor
			// string, so the user can tell audio devices apart.
			case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
				description = resources.getString( R.string.major_minor_device_class_audio_video    ) + " > " +
				              resources.getString( R.string.major_minor_device_class_wearable_headset  );
				break;	
			case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
				description = resources.getString( R.string.major_minor_device_class_audio_video  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_hands_free     );
				break;			
			case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
				description = resources.getString( R.string.major_minor_device_class_audio_video  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_microphone  );
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
				description = resources.getString( R.string.major_minor_device_class_audio_video   ) + " > " +
				              resources.getString( R.string.major_minor_device_class_loudspeaker  );
				break;	
			case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
				description = resources.getString( R.string.major_minor_device_class_audio_video  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_headphones  );
				break;			
			case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
				description = resources.getString( R.string.major_minor_device_class_audio_video  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_portable_audio  );
				break;	
			case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
				description = resources.getString( R.string.major_minor_device_class_audio_video ) + " > " +
				              resources.getString( R.string.major_minor_device_class_car_audio    );
				break;	
			case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
				description = resources.getString( R.string.major_minor_device_class_audio_video  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_set_top_box  );
				break;	
			case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
				description = resources.getString( R.string.major_minor_device_class_audio_video ) + " > " +
				              resources.getString( R.string.major_minor_device_class_hifi_audio    );
				break;			
			case BluetoothClass.Device.AUDIO_VIDEO_VCR:
				description = resources.getString( R.string.major_minor_device_class_audio_video  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_vcr           );
				break;			
			case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
				description = resources.getString( R.string.major_minor_device_class_audio_video  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_video_camera  );
				break;	
			case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
				description = resources.getString( R.string.major_minor_device_class_audio_video  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_camcorder     );
				break;			
			case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
				description = resources.getString( R.string.major_minor_device_class_audio_video  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_video_monitor  );
				break;	
			// The video display-and-loudspeaker code has a dedicated combined minor string, not
			// two labels joined.
			case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
				description = resources.getString( R.string.major_minor_device_class_audio_video  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_video_display_and_loudspeaker  );
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
				description = resources.getString( R.string.major_minor_device_class_audio_video  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_video_conferencing  );
				break;
			// The minor string used here is gaming_toy, while the Toy major group below uses the
			// toy string as its major label; the two appear as separate labels.
			case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
				description = resources.getString( R.string.major_minor_device_class_audio_video  ) + " > " +
						      resources.getString( R.string.major_minor_device_class_gaming_toy   );
				break;
	
				
				// Devices in the Wearable major class
			case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
				// Wearable group: the wearable string is now the major label, and each case adds
				// its own minor string.
				description = resources.getString( R.string.major_minor_device_class_wearable  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_uncategorized  );
				break;
			case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
				description = resources.getString( R.string.major_minor_device_class_wearable  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_wrist_watch  );
				break;
			case BluetoothClass.Device.WEARABLE_PAGER: 
				description = resources.getString( R.string.major_minor_device_class_wearable  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_pager  );
				break;
			case BluetoothClass.Device.WEARABLE_JACKET:
				description = resources.getString( R.string.major_minor_device_class_wearable  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_jacket  );
				break;
			case BluetoothClass.Device.WEARABLE_HELMET:
				description = resources.getString( R.string.major_minor_device_class_wearable        ) + " > " +
				              resources.getString( R.string.major_minor_device_class_helmet  );
				break;
			case BluetoothClass.Device.WEARABLE_GLASSES:
				description = resources.getString( R.string.major_minor_device_class_wearable  ) + " > " +
						      resources.getString( R.string.major_minor_device_class_glasses  );
				break;
				
				// Devices in the Toy major class
			case BluetoothClass.Device.TOY_UNCATEGORIZED:
				// Toy group cases all start with the toy major string and differ only in the minor
				// string.
				description = resources.getString( R.string.major_minor_device_class_toy  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_uncategorized  );
				break;
			case BluetoothClass.Device.TOY_ROBOT:
				description = resources.getString( R.string.major_minor_device_class_toy  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_robot  );
				break;
			case BluetoothClass.Device.TOY_VEHICLE:
				description = resources.getString( R.string.major_minor_device_class_toy  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_vehicle  );
				break;
			case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
				description = resources.getString( R.string.major_minor_device_class_toy  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_doll_action_figure  );
				break;
			case BluetoothClass.Device.TOY_CONTROLLER:
				description = resources.getString( R.string.major_minor_device_class_toy        ) + " > " +
						      resources.getString( R.string.major_minor_device_class_controller  );
				break;
			case BluetoothClass.Device.TOY_GAME:
				description = resources.getString( R.string.major_minor_device_class_toy  ) + " > " +
						      resources.getString( R.string.major_minor_device_class_game       );
				break;
				
				// Devices in the Health major class
			case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
				// Health group cases all start with the health major string and differ only in the
				// minor string.
				description = resources.getString( R.string.major_minor_device_class_health  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_uncategorized  );
				break;
			case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
				description = resources.getString( R.string.major_minor_device_class_health  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_blood_pressure  );
				break;
			case BluetoothClass.Device.HEALTH_THERMOMETER:
				description = resources.getString( R.string.major_minor_device_class_health  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_thermometer  );
				break;
			case BluetoothClass.Device.HEALTH_WEIGHING:
				description = resources.getString( R.string.major_minor_device_class_health  ) + " > " +
				              resources.getString( R.string.major_minor_device_class_weighing  );
				break;
			case BluetoothClass.Device.HEALTH_GLUCOSE:
				description = resources.getString( R.string.major_minor_device_class_health   ) + " > " +
				              resources.getString( R.string.major_minor_device_class_glucose   );
				break;	
			case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
				description = resources.getString( R.string.major_minor_device_class_health        ) + " > " +
				              resources.getString( R.string.major_minor_device_class_pulse_oximeter   );
				break;
			case BluetoothClass.Device.HEALTH_PULSE_RATE:
				description = resources.getString( R.string.major_minor_device_class_health       ) + " > " +
				              resources.getString( R.string.major_minor_device_class_pulse_rate       );
				break;
			case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
				description = resources.getString( R.string.major_minor_device_class_health       ) + " > " +
						      resources.getString( R.string.major_minor_device_class_data_display     );
				break;
				
			// Reached by any code matching no case above, for example those in the networking or
			// imaging major groups, which have no cases here. Both halves use the uncategorized
			// string, so the result is that label twice around " > ".
			default:
				description = resources.getString( R.string.major_minor_device_class_uncategorized  ) + " > " +
						      resources.getString( R.string.major_minor_device_class_uncategorized  );
				break;
		} 
		
		// The string is built fresh on every call; nothing is cached between calls.
		return description;
	}	
}
