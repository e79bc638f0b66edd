/*
 * Sends one request through the SOAP service bus and returns its reply. The request DataObject is
 * turned into XML by XMLUtil, and that XML is placed with the target service and operation names
 * into a SOAP 1.1 call built from PubInfo settings. The reply string is parsed back into a
 * DataObject without type conversion. Any failure is logged and rethrown wrapped in a new
 * Exception.
 */
package com.solvovex.sixxcx.Util;

import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class LesbUtil {

    private static SoapObject soapObject;

    public static DataObject invokeService(DataObject pdo,String methodName,String operationName) throws Exception{

        try {

            String xmlStr = XMLUtil.DataObjectToXmlString(pdo);

            //方法的命名空间, 服务的标识名
            soapObject = new SoapObject(PubInfo.ESB_NS,PubInfo.ESB_SERVICE_METHOD);

            // methodName travels as the serviceName property, while the SOAP method itself is
            // always PubInfo.ESB_SERVICE_METHOD.
            soapObject.addProperty("serviceName",methodName);
            soapObject.addProperty("operationName",operationName);
            soapObject.addProperty("xmlPara",xmlStr);
            soapObject.addProperty("serviceProxyNameSpace","http://serviceproxy.vendor.example");
            soapObject.addProperty("serviceMethod","invokeService");

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope( SoapEnvelope.VER11);
            envelope.bodyOut = soapObject;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(soapObject);

            // The endpoint is ESB_ADDRESS plus /services/uddi, and connectTime is multiplied by
            // 1000, so the default of 2 is passed as 2000.
            HttpTransportSEWithWaitTime ht=new HttpTransportSEWithWaitTime(PubInfo.ESB_ADDRESS+"/services/uddi",PubInfo.connectTime*1000);
            ht.debug=false;

            ht.call(PubInfo.ESB_NS+"/"+PubInfo.ESB_SERVICE_METHOD, envelope);//调用

            return XMLUtil.xmlStringToDataObject(envelope.getResponse().toString());
        } catch (Exception e) {
            Log.e("error whith dwlesb", e.toString()+e.getMessage());
            throw new Exception(e);
        }

    }
}
