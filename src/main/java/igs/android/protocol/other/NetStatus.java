/*
 * Maps numeric network status codes to named constants and collapses them into the coarser
 * NetState. findByCode scans the values for a matching code and falls back to Net_Null, so an
 * unknown code ends in NetState.Net_Null.
 */
package igs.android.protocol.other;

import igs.android.protocol.bluetooth.constants.shared.NetState;

public enum NetStatus{
		Net_Closed(0),
		Net_ClosedException(10),
		Net_Connected_ALL(1),
		Net_Breaked(2),
		Net_Connected_ServerBreaked(3),
		Net_Connected_ServerNoResponse(4),
		Net_Connecting(5),
		Net_Connected_ServerOK(153),
		Net_Null(255);

		NetStatus(int value) {
			this.value = value;
		}

		private int value = -1;

		public int getValue() {
			return this.value;
		}

		private static NetStatus findByCode(int value) {
			for (NetStatus item : copyValues()) {
				if (item.value == value) {
					return item;
				}
			}
			return NetStatus.Net_Null;
		}

		public static NetStatus[] copyValues() {
			return values().clone();
		}

		/**
		 * The name must match a constant exactly; Enum.valueOf throws IllegalArgumentException
		 * otherwise.
		 */
		public static NetStatus parse(String name) {
			return Enum.valueOf(NetStatus.class, name);
		}
		
		/**
		 * Example: code 3 finds Net_Connected_ServerBreaked and maps to Net_OK, code 10 maps to
		 * Net_Failure, and code 99 finds nothing and maps to Net_Null.
		 */
		public static NetState toNetState(int netStatus){
			NetState netState = null;
			switch (NetStatus.findByCode(netStatus)) {
			case Net_Connected_ALL:
			case Net_Connected_ServerBreaked:
			case Net_Connected_ServerNoResponse:
			case Net_Connected_ServerOK:				
				netState = NetState.Net_OK;
				break;
			case Net_ClosedException:				
				netState = NetState.Net_Failure;
				break;
			case Net_Closed:
			case Net_Breaked:
			case Net_Connecting:				
				netState = NetState.Net_Connecting;
				break;
			default:
				netState = NetState.Net_Null;
				break;
			}
			return netState;
		}
	}
