/*
 * Keeps a map from package name to an entry holding an app's name and the macro to start for it,
 * and stores that map as XML under the storage directory from AppSettings. The first getInstance
 * call builds the single instance, and its constructor reads the file with a pull parser. Callers
 * then query or change the map through hasApp, getMacroName, putApp and removeApp. Changes reach
 * disk only when save rewrites the whole file through DOM and a Transformer, using the filePath
 * that load set.
 */
package app.autostart;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.touch.macro.Logger;

public class AutoStartManager {

	/**
	 * Created lazily by getInstance and returned on every later call.
	 */
	static AutoStartManager instance;
	/**
	 * Keyed by package name with AppEntry values, so a second entry for the same package replaces
	 * the first.
	 */
	Map apps = new HashMap();
	/**
	 * Set at the start of load and reused by writeXml as the output target, so reads and writes
	 * use the same file.
	 */
	String filePath;
	
	/**
	 * In-memory form of one app element together with the name attribute of its nested macro
	 * element.
	 */
	class AppEntry{
		String name;
		String packageName;
		String macroName;
		public AppEntry(String name, String packageName, String macroName){
			this.name = name;
			this.packageName = packageName;
			this.macroName = macroName;
		}
		public void setMacroName(String macroName) {
			this.macroName = macroName;
		}
		public void setName(String name) {
			this.name = name;
		}
		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}
		public AppEntry(){}
	}
	
	public AutoStartManager() {
		load();
	}

	public static AutoStartManager getInstance(){
		if (instance==null){
			instance = new AutoStartManager();
		}
		return instance;
	}
	
	private void load() {
		filePath = AppSettings.storageDir + "/TouchMacroPro/auto_start.xml";
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			File dataF = new File(filePath);
			fis = new FileInputStream(dataF);
			isr = new InputStreamReader(fis);
			br = new BufferedReader(isr);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(br);
			int eventType = xpp.getEventType();
			AppEntry appEntry = null;
			// Only START_TAG events change state; the other events are just logged before the
			// parser advances.
			while (eventType != XmlPullParser.END_DOCUMENT) {				
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					Logger.logInfo("XML", "START_TAG:" + xpp.getName());
					if (xpp.getName().equals("auto_open")){
						int size = xpp.getAttributeCount();
						Logger.logInfo("XML", "parser.getAttributeCount() : " + size);
						for (int i=0; i<size; i++){
							Logger.logInfo("XML", "name:"+xpp.getAttributeName(i)+" value:"+xpp.getAttributeValue(i));
						}
					}else if (xpp.getName().equals("app")) {
						// An app tag with attributes starts a new entry filled from its name and
						// package attributes; other attributes are ignored, and an app tag without
						// attributes leaves the previous entry current.
						int size = xpp.getAttributeCount();
						Logger.logInfo("XML", "parser.getAttributeCount() : " + size);
						if (size>0){
							appEntry = new AppEntry();
						}
						for (int i=0; i<size; i++){
							Logger.logInfo("XML", "name:"+xpp.getAttributeName(i)+" value:"+xpp.getAttributeValue(i));
							if (xpp.getAttributeName(i).equals("name")){
								appEntry.setName(xpp.getAttributeValue(i));
							}else if (xpp.getAttributeName(i).equals("package")){
								appEntry.setPackageName(xpp.getAttributeValue(i));
							}
						}
					}else if (xpp.getName().equals("macro")){
							// The first name attribute of a macro tag becomes the macro name of
							// the current entry.
							int size = xpp.getAttributeCount();							
							Logger.logInfo("XML", "parser.getAttributeCount() : " + size);
							for (int i=0; i<size; i++){
								Logger.logInfo("XML", "name:"+xpp.getAttributeName(i)+" value:"+xpp.getAttributeValue(i));
								if (xpp.getAttributeName(i).equals("name")){
									appEntry.setMacroName(xpp.getAttributeValue(i));
									break;
								}
							}
							// The entry is stored only here, so an app enters the map only when a
							// macro tag follows it; for example, <app package="p"><macro
							// name="m"/></app> maps p to an entry with macro m.
							apps.put(appEntry.packageName, appEntry);
					}
					break;
				case XmlPullParser.END_TAG:
					Logger.logInfo("XML", "END_TAG : " + xpp.getName());					
					break;
				case XmlPullParser.TEXT:
					Logger.logInfo("XML", "TEXT:" + xpp.getText());
					break;
				default:
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
				if (isr != null)
					isr.close();
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
	}
	
	public boolean hasApp(String packageName){
		// True only when the package maps to an entry, matching the null check in getMacroName.
		if (apps.get(packageName)!=null) return true;
		return false;
	}
	
	public int getAppCount(){
		return apps.size();
	}
	
	public String getMacroName(String packageName){
		if (apps.get(packageName)==null) return null;
		return ((AppEntry)apps.get(packageName)).macroName;
	}
	
	public void removeApp(String packageName){
		apps.remove(packageName);
	}
	
	public void save(){
		// Copies the values into a list for writeXml, so the file's order follows the map's
		// iteration order, not insertion order.
		ArrayList a = new ArrayList(apps.values());
		writeXml(a);
	}
	
	public boolean putApp(String name, String packageName, String macroName){
		// For a known package only the macro name changes; a different app name is logged but the
		// stored name is kept. The method returns true in both cases.
		AppEntry appEntry = (AppEntry) apps.get(packageName);
		if (appEntry!=null){
			if (!name.equals(appEntry.name)){
				Logger.logInfo("XML", "Error in app name. name="+name+","+appEntry.name);
			}
			appEntry.macroName = macroName;
		}else{
			appEntry = new AppEntry(name, packageName, macroName);
			apps.put(packageName, appEntry);
		}
		return true;
	}
	/** Method writes simple XML using DOM and Transformer.
	 * 
	 */
	public void writeXml(ArrayList appList) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();

			// We need a Document

			Element elem =  doc.createElement("auto_open");
			doc.appendChild(elem);
			
			Iterator itr = appList.iterator();
			while(itr.hasNext()){
				AppEntry appEntry = (AppEntry)itr.next();
				Element appElem = doc.createElement("app");
				appElem.setAttribute("name", appEntry.name);
				appElem.setAttribute("package", appEntry.packageName);
				elem.appendChild(appElem);
				
				Element macroElem = doc.createElement("macro");
				macroElem.setAttribute("name", appEntry.macroName);
				appElem.appendChild(macroElem);
			}
			
			// Now create a TransformerFactory
			// to create an XSL Transformer object
			TransformerFactory tf =  TransformerFactory.newInstance();
			Transformer trans = tf.newTransformer();

			// Use the .setOutputProperty method
			// to specify the XSLTransformer:
			trans.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
			// Indentation of four spaces is requested through the Apache-specific indent-amount
			// property.
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			trans.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "4");

			// You can use an OutputStream instance or a Writer
			// as the output of the transformation.
			DOMSource source = new DOMSource(doc);

			// Opening the FileWriter replaces the file's old contents, and try-with-resources
			// closes the writer even when the transform fails.
			try (FileWriter writer = new FileWriter(filePath)) {
				trans.transform(source, new StreamResult(writer));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}catch (TransformerException ex) {
			System.out.println("Error outputting document");
		} catch (ParserConfigurationException ex) {
			System.out.println("Error building document");
		}

	}

}
