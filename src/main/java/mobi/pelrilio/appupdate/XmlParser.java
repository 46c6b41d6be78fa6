/*
 * Pull-parses an XML string of item elements into a list of maps, one map per item. Each map goes
 * from child tag name to URL-decoded text. The list is always passed to successHandler, even after
 * an error.
 */
package mobi.pelrilio.appupdate;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class XmlParser {
	
	private static final String TAG = XmlParser.class.getName();
	
	protected static void getData(Context context, String result, AppUpdateXmlHandlerCallBack xmlHandler){
		StringReader sr=null;
		XmlPullParser xmlParser=null;
		List<HashMap<String, String>> resList=null;
		HashMap<String, String> itemsMap =null;
		String tagName = null;
		String value = null;
		try{
			resList = new ArrayList<HashMap<String,String>>();
			xmlParser = Xml.newPullParser();
			sr = new StringReader(result);
			xmlParser.setInput(sr);
			int eventCode = xmlParser.getEventType();
			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						tagName = xmlParser.getName();
						// Each item start opens a fresh map that collects that item's fields.
						if ("item".equals(tagName)) {
							itemsMap = new HashMap<String, String>();// 每次进入item节点，实例化对象列表
						}
						// Every other tag is read as text and UTF-8 URL-decoded. A repeated tag
						// name within one item overwrites the earlier value. A field tag met
						// before any item leaves itemsMap null, so the put throws and parsing
						// ends.
						if (!("root".equals(tagName) || "item".equals(tagName))) {
							value = xmlParser.nextText();
							itemsMap.put(tagName, URLDecoder.decode(value, "UTF-8"));
						}
						break;
					case XmlPullParser.END_TAG:
						if ("item".equals(xmlParser.getName())) {// 解析结束,将该对象加进列表中
							// The map is added when its item closes, so an unclosed item is never
							// included.
							resList.add(itemsMap);
							if (itemsMap != null) {
								itemsMap = null;// 回收资源
							}
						}
						break;
					default:
						break;
				}
				eventCode = xmlParser.next();
			}
			xmlHandler.successHandler(resList);
		} catch (Exception ex) {
			CommonUtils.printLogInfo(TAG,"getData",ex.getMessage());
			// Parsing errors still deliver the items collected so far, so a partial list looks the
			// same to the handler as a complete one.
			xmlHandler.successHandler(resList);
		}finally{
			context=null;
			result=null;
			xmlHandler=null;
			if(sr!=null){
				sr.close();	
			}
			sr=null;
			xmlParser=null;
			resList=null;
			itemsMap=null;
			tagName = null;
			value = null;
		}
	}
}
