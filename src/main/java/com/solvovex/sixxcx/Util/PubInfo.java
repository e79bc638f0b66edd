/*
 * Holds mutable static settings that are read at call time: LesbUtil builds its endpoint,
 * namespace, method name and timeout from ESB_ADDRESS, ESB_NS, ESB_SERVICE_METHOD and connectTime,
 * so a change here affects every later call.
 */
package com.solvovex.sixxcx.Util;

public class PubInfo {
           public static String DBID = "320688";
           
		 //网络交换数据前的协议和IP地址
       public static String URL = "http://203.0.113.10";

           public static String ESB_ADDRESS = "http://10.1.0.15:7005/dwlesbserver";


		 //弹性服务器等待时间
        public static int ESB_WAIT_TIME = 10000;

           public static String ESB_NS = "http://uddi.vendor.example";

           public static String ESB_SERVICE_METHOD = "serviceProxy";
         /*网络连接超时时间，单位为秒*/
           public static int connectTime = 2;
           //定时采集时间间隔
           public static int POLLINGTIME = 24;
}
