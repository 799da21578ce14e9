/*
 * Holds the app's shared constants: device type and state codes, timeouts, network ports and
 * hosts, preference, bundle and request keys, storage file paths, and four-character command
 * codes. The TCP codes are grouped under one-byte command types. All fields except the path fields
 * are compile-time constants copied into the code that uses them. The path fields are computed
 * when the class first initializes, from the application context's files directory.
 */
package com.telmemex.isuper.quickcontrol.util;

import com.telmemex.isuper.quickcontrol.ControllApp;

public class Constants
{
    public static final String DEBUGFLAG = "debugflag";
    
    public static final int TYPE_SINGLE = 0;
    public static final int TYPE_GROUP = 1;

    //设备类型
    public static final int DEVICE_TYPE_DEFAULT = 0;
    /**
     * Device type codes run from 0 (DEVICE_TYPE_DEFAULT) to 9 with no gaps. A new type needs a
     * value not already used here.
     */
    public static final int DEVICE_TYPE_SWITCH = 1;
    public static final int DEVICE_TYPE_LIGHT = 2;
    public static final int DEVICE_TYPE_MAGNETIC = 3;
    public static final int DEVICE_TYPE_PIR = 4;
    public static final int DEVICE_TYPE_ALARM = 5;
    public static final int DEVICE_TYPE_LAMPS = 6;
    public static final int DEVICE_TYPE_REMOTE = 7;
    public static final int DEVICE_TYPE_CAR = 8;
    public static final int DEVICE_TYPE_FLOOD = 9;
    
    /**
     * Power state stored as an int: 1 is on, 0 is off.
     */
    public static final int DEVICE_ON = 1;
    public static final int DEVICE_OFF = 0;

    /**
     * SECONDS is 90, and TIME_OUT is 20 * 1000 = 20000. No unit is attached to either value, so
     * each caller decides how to read it.
     */
    public static final int SECONDS = 90;
    public static final int TIME_OUT = 20 * 1000;

    /**
     * Two adjacent UDP ports, one named for the server and one for receiving, plus a separate TCP
     * client port.
     */
    public static final int UDP_SERVER_PORT = 18453;
    public static final int UDP_RECV_PORT = 18454;	
    public static final int TCP_CLIENT_PORT = 18600;
    /**
     * The value is an IPv4 multicast group address, not a subnet broadcast address.
     */
    public static final String UDP_BROCAST_ADDRESS = "224.0.0.251";
    public static final String TCP_SERVER_IP = "10.10.10.254";
    
    /**
     * Each broadcast key's value spells its own constant name, which keeps the keys unique within
     * this group.
     */
    public static final String BROADCAST_KEY = "BROADCAST_KEY";
    public static final String BROADCAST_KEY_DEVICE = "BROADCAST_KEY_DEVICE";
    public static final String BROADCAST_KEY_SERIAL_NUMBER = "BROADCAST_KEY_SERIAL_NUMBER";
    
    public static final String SOURCE_SERIAL_NO = "SOURCE_SERIAL_NO";
    public static final String CAPTURE_TYPE = "CAPTURE_TYPE";

    public static final String PREFS_KEY_UUID_TOPIC = "PREFS_KEY_UUID_TOPIC";
    /**
     * Unlike the PREFS_KEY_ entries, whose values repeat their own names, this one holds the plain
     * name "settings".
     */
    public static final String SHARED_PREFERENCES = "settings";
    public static final String PREFS_KEY_INDEX = "PREFS_KEY_INDEX";
    public static final String PREFS_KEY_EMAIL = "PREFS_KEY_EMAIL";
    public static final String PREFS_KEY_PASS = "PREFS_KEY_PASS";
    public static final String PREFS_KEY_ISLOGIN = "PREFS_KEY_ISLOGIN";
    public static final String PREFS_KEY_SSID = "PREFS_KEY_SSID";
    public static final String PREFS_KEY_FLAFH_INTERVAL = "PREFS_KEY_FLAFH_INTERVAL";
    public static final String PREFS_KEY_SERVER_DEST_ZH = "PREFS_KEY_SERVER_DEST_ZH";
    public static final String PREFS_KEY_TCP_SERVER_IP = "PREFS_KEY_TCP_SERVER_IP";
    public static final String PREFS_KEY_UDP_BROCAST_ADDRESS = "PREFS_KEY_UDP_BROCAST_ADDRESS";

    /**
     * These are bare file names. The full paths below join each one to dataPath with a slash.
     */
    public static final String PLUG_PATH_NAME = "pluglist.obj";
    public static final String SCENE_PATH_NAME = "scenelist.obj";
    public static final String TIMER_PATH_NAME = "timerlist.obj";
    /**
     * Computed at class initialization from ControllApp.context, so that field must be set before
     * code first reads a non-constant field here, such as dataPath or PLUG_PATH. Otherwise
     * initialization throws a NullPointerException, and every later use of the class fails as
     * well.
     */
    public static final String dataPath = ControllApp.context.getFilesDir().getAbsolutePath();
    /**
     * For example, a files directory of /data/x/files gives /data/x/files/pluglist.obj.
     */
    public static final String PLUG_PATH = dataPath + "/" + PLUG_PATH_NAME;
    public static final String SCENE_PATH = dataPath + "/" + SCENE_PATH_NAME;
    public static final String TIMER_PATH = dataPath + "/" + TIMER_PATH_NAME;
    
    //MQTT bundle keys
    public static final String MQTT_HOST = "mqtt_host";
    /**
     * Only the string values are looked up at run time. The constant names can be renamed freely,
     * but a value cannot change unless every reader and writer of that key changes with it.
     */
    public static final String MQTT_PORT = "mqtt_port";
    public static final String MQTT_USER = "mqtt_uuuu";
    public static final String MQTT_PASS = "mqtt_pppp";
    public static final String MQTT_MANAUL_ACK = "mqtt_mannul_ack";
    /**
     * ALARM_MED is an int level of 2, not a key like the entries around it.
     */
    public static final int ALARM_MED = 2;
    
    /**
     * These values, such as cmdType, hubID and devID, are matched exactly and with case, so each
     * value's spelling must be kept as it is.
     */
    public static final String SET_SN="registersn";
    public static final String KEY_cmd="cmd";
    public static final String KEY_cmdType="cmdType";
    public static final String KEY_clientId="clientId";
    public static final String KEY_hubID="hubID";
    public static final String KEY_data="data";
    public static final String KEY_aeskey="aeskey";
    public static final String KEY_type="type";
    public static final String KEY_ssid = "ssid";
    public static final String KEY_passwd="passwd";
    public static final String KEY_devID="devID";
    public static final String KEY_token="token";
    public static final String KEY_topic="topic";

    /**
     * CMD_KEY_REMOTE_CONTROL_SETTING is "0100", the same value as TCP_CMD_GMO_CONFIRMKEY. A code
     * alone does not say which set it belongs to.
     */
    public static final String CMD_KEY_REMOTE_CONTROL_SETTING="0100";
    public static final String CMD_KEY_LOGIN="0000";
    public static final String CMD_KEY_REGISTER="0001";
    public static final String CMD_KEY_MODIFYINFO="0002";
    public static final String CMD_KEY_TIMER_DELETE="0004";
    public static final String CMD_KEY_TIMER_GET="0005";
    public static final String CMD_KEY_TIMER_ADD="0006";
    public static final String CMD_KEY_TIMER_UPDATE="0007";
    public static final String CMD_KEY_DOWNLOAD="0008";
    public static final String CMD_KEY_UPLOAD="0009";
    public static final String CMD_KEY_DELAY_EXEC="0010";
    
    /**
     * The 3001-3004 series covers the same timer operations as 0004-0007 but in a different order:
     * add, delete, update, get, against delete, get, add, update.
     */
    public static final String CMD_KEY_TIMER_FF_ADD="3001";
    public static final String CMD_KEY_TIMER_FF_DELETE="3002";
    public static final String CMD_KEY_TIMER_FF_UPDATE="3003";
    public static final String CMD_KEY_TIMER_FF_GET="3004";

    public static final String COMMENTS="COMMENTS";
    public static final String GROUPNO="GROUPNO";

    public static final String TIME_MODE = "TIME_MODE";
    public static final String TIME_MODIFY = "TIME_MODIFY";
    public static final String TIME_INDEX = "TIME_INDEX";
    public static final String TIME_ADD = "TIME_ADD";

    public static final String FROM_TIME = "from_time";
    public static final String TO_TIME = "to_time";
    public static final String REPEAT_TIME = "REPEAT_TIME";

    /**
     * Menu ids 0x5a to 0x5f are the consecutive values 90 to 95. A new item needs an unused id so
     * menu callbacks can tell the items apart.
     */
    public static final int MENU_ID_SCENEEDIT=0x5a;
    public static final int MENU_ID_SCENEADD=0x5b;
    public static final int MENU_ID_TIME=0x5c;
    public static final int MENU_ID_REMOTE=0x5d;
    public static final int MENU_ID_FIREWARE_UPGRADE=0x5e;
    public static final int MENU_ID_TAKEAFTER_OLD_PEOPLE=0x5f;

    public static final String KEY_user="user";
    public static final String KEY_command="command";
    public static final String KEY_commands="commands";
    public static final String KEY_cmdName="cmdName";
    public static final String KEY_nameData="nameData";
    public static final String KEY_except="except";
    public static final String KEY_newTime="newTime";
    public static final String KEY_jobID="jobID";
    public static final String KEY_id="id";
    public static final String KEY_devtopic="devtopic";

    public static final String KEY_name="name";
    public static final String KEY_sceneData="sceneData";
    public static final String KEY_serialNumber="serialNumber";
    public static final String KEY_time="time";
    
    public static final String HOST = "host_address";
    public static final String MAC = "mac_address";
    public static final String INDEX = "index_address";
    
    public static final String WIFI_NAME = "wifiname";
    public static final String WIFI_PASSWORD = "wifipassword";
    public static final String WIFI_SECURITY = "wifisecruity";
    public static final String securityLevel = "securityLevel";
    
    /**
     * Both server hosts are IPv4 literals, so reaching them involves no DNS lookup.
     */
    public static final String AMAZON_SERVER = "203.0.113.20";
    public static final String ALIYUN_SERVER = "203.0.113.10";
    /**
     * Node addresses are 16 hex characters, which is eight bytes. DEFAULT_NODE_ADDRESS is all
     * zeros and ALL_LAMP_ADDRESS is all F's.
     */
    public static final String DEFAULT_NODE_ADDRESS = "0000000000000000";
    public static final String ALL_LAMP_ADDRESS = "FFFFFFFFFFFFFFFF";
    public static final String ZIGBEE_MAC_ADDRESS = "zigbee_mac_address";
    
    //Command Type
    public static final String TCP_CMD_HEADER = "DEADBEEF";
    /**
     * Each one-byte command type, 01 to 04, selects one of the code groups below. TCP_CMD_HEADER
     * is eight hex characters, four bytes once converted.
     */
    public static final String TCP_CMD_GMO = "01";
    public static final String TCP_CMD_ZCL = "02";
    public static final String TCP_CMD_WIFI = "03";
    public static final String TCP_CMD_BLUETOOTH = "04";
    /**
     * Although it sits with the type bytes, this is a four-character GMO code like those below.
     */
    public static final String TCP_CMD_GMO_GETNODE = "0004";
    
    
    //GMO
    public static final String TCP_CMD_GMO_REFRESH = "0002";
    public static final String TCP_CMD_GMO_MAC = "0003";  
    public static final String TCP_CMD_GMO_CONFIRMKEY = "0100";//返回gmo的key
    public static final String TCP_CMD_GMO_SYNCHRONIZE_KEY = "0200";//同步gmo key至home2
    public static final String TCP_CMD_GMO_ALLOW = "0001";
    public static final String TCP_CMD_GMO_LOWPOWER = "0101";//低电压标示
    public static final String TCP_CMD_GMO_DEFEND = "0005";//布防
    public static final String TCP_CMD_GMO_DEFENDCANCEL = "0006";//撤防
    
    //ZCL
    public static final String TCP_CMD_ZCL_BASIC = "000F";
    /**
     * Codes are unique only within their group. "0006" is both TCP_CMD_ZCL_ONOFF and
     * TCP_CMD_GMO_DEFENDCANCEL, so one switch over both groups would not compile because of the
     * duplicate case labels. Dispatch must check the command type first.
     */
    public static final String TCP_CMD_ZCL_ONOFF = "0006";
    public static final String TCP_CMD_ZCL_LEVEL = "0008";
    public static final String TCP_CMD_ZCL_COLOR = "0300";
    public static final String TCP_CMD_ZCL_PIR = "0406";
    
    //WiFi
    public static final String TCP_CMD_WIFI_ONOFF = "1006";
    /**
     * The WiFi codes occupy 1000-1007, but 1004 is also CMD_KEY_FIREWARE_UPGRADE.
     */
    public static final String TCP_CMD_WIFI_REGISTER = "1000";
    public static final String TCP_CMD_WIFI_UNREGISTER = "1001";
    public static final String TCP_CMD_WIFI_REFRESH = "1007";
    public static final String TCP_CMD_WIFI_HEARTBEAT = "1002";
    public static final String TCP_CMD_WIFI_VERSION_UPDATE = "1004";
    public static final String TCP_CMD_WIFI_VERSION = "1005";
    
    
    /*TCP package key*/
    public static final String TCP_KEY_TRANSFORMID = "TCP_KEY_TRANSFORMID";
    /**
     * Keys for the parts of one TCP packet. Each value repeats its constant name.
     */
    public static final String TCP_KEY_NODETYPE = "TCP_KEY_NODETYPE";
    public static final String TCP_KEY_NODEADDR = "TCP_KEY_NODEADDR";
    public static final String TCP_KEY_COMMAND = "TCP_KEY_COMMAND";
    public static final String TCP_KEY_COMMANDTYPE = "TCP_KEY_COMMANDTYPE";
    public static final String TCP_KEY_PAYLOAD = "TCP_KEY_PAYLOAD";
    
    /**
     * A charset name, usable with String.getBytes(String) and new String(byte[], String).
     */
    public static final String ENCODE = "UTF-8";
    
    /**REMOTE**/
    public static final String KEY_ip = "ip";
    
    
    //fireware updating
    public static final String CMD_KEY_FIREWARE_UPGRADE = "1004";
    
    /**
     * Note the order: registering is 0016 and unregistering is 0015.
     */
    public static final String CMD_KEY_REGISTER_PHONE_ALRAM = "0016";
    public static final String CMD_KEY_UNREGISTER_PHONE_ALRAM = "0015";
}
