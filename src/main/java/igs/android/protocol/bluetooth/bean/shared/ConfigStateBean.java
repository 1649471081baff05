/*
 * Carries one success flag that reports the result of a configuration command.
 */
package igs.android.protocol.bluetooth.bean.shared;

import java.io.Serializable;

/**
 * 该实体类中封装了发送配置命令后的结果状态
 * 
 *
 */
public class ConfigStateBean implements Serializable {

	public boolean bool_ConfigResult;// 配置结果，true为成功，false为失败
}
