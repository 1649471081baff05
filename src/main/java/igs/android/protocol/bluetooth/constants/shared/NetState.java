/*
 * Network connection states, each carrying the numeric code 0 to 3 that getValue returns.
 */
package igs.android.protocol.bluetooth.constants.shared;

public enum NetState {
    Net_Null(0),//未知的网络状态
    Net_OK(1),//网络正常
    Net_Connecting(2),//正在联网
    Net_Failure(3);//联网失败
    private int value = -1;
    NetState(int value){
        this.value=value;
    }
    public int getValue(){
        return this.value;
    }
}
