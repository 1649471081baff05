package igs.android.protocol.other;

import igs.android.protocol.constants.shared.TimeSpace;
import igs.android.protocol.tool.LogTool;

public class ProtocolParseThread extends RepeatLoopThread {
    private PacketBuffer dataBuffer;//此线程的数据包来自BluetoothThread对象
    public ProtocolParseThread(PacketBuffer dataBuffer) {
        super();
        this.dataBuffer = dataBuffer;
        // Passed to setTimeout in the loop base class.
        this.setTimeout(TimeSpace.SECOND0_5);
    }
    @Override
    protected void onThreadExit() {
    }
    @Override
    protected void loopBody() {
        byte[] packet = dataBuffer.readPacket();
        if (packet != null) {
            // Only packets that start with the frame markers 0xEB 0x90 go to the
            // handler. Exceptions are logged so the loop keeps running.
            if ((ServerConstants.MARKER_A == packet[0]) && (ServerConstants.MARKER_B == packet[1])) {
                try {
                    DeviceProtocol.handleData(packet);
                } catch (Exception ex) {
                    LogTool.printException("处理协议时发生未知异常！", ex);
                }
            } else {
                LogTool.printException("不是正常的协议，应该是实时数据。");
            }
        }

    }
}
