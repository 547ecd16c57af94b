/*
 * Models a UPnP device found on the network and builds it from its description document.
 * createInstanceFromXML downloads the description, passes it through ParamCrypt's decompress and
 * parses it with a SAX handler that fills the device fields and a list of services. For media
 * renderers, loadServiceInfo then fetches each AVTransport, ConnectionManager and RenderingControl
 * service description and records its action names through ServiceHandler; any failure on this
 * path yields null. Once an SSDP packet is attached, initMetaInfo sets the format and proxy flags
 * and decides whether the device qualifies, setCustomNames derives display names, and getPriority
 * with compareTo orders devices by brand and then by amsDeviceId.
 */
package com.telmezo.ams.upnp;

import org.cybergarage.http.HTTPHeader;
import com.telmezo.ams.upnp.ssdp.SsdpUtil;
import com.telmezo.ams.util.ParamCrypt;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpnpDevice implements Device {

	/**
	 * Service descriptions are loaded only for devices whose parsed deviceType equals this string
	 * exactly.
	 */
	public static final String DEVICE_TYPE_MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
	static final String TAG_DEVICE_TYPE = "deviceType";
	static final String TAG_FRIENDLY_NAME = "friendlyName";
	static final String TAG_URLBASE = "URLBase";
	static final String TAG_MANUFACTURER = "manufacturer";
	static final String TAG_MODEL_NAME = "modelName";
	final static String TAG_UNIQUE_DEVICE_NAME = "UDN";
	final static String TAG_UNIQUE_SERVICE_NAME = "USN";
	final static String TAG_SERVER = "SERVER";
	static final String TAG_UPC = "UPC";
	static final String TAG_MODEL_NUMBER = "modelNumber";
	static final String TAG_SERIAL_NUMBER = "serialNumber";
	static final String TAG_MODEL_URL = "modelURL";
	static final String TAG_MANUFACTURER_URL = "manufacturerURL";
	static final String TAG_MODEL_DESCRIPTION = "modelDescription";
	static final String TAG_SERVICE_TYPE = "serviceType";

	protected String location;
	protected String deviceType;
	protected String friendlyName;
	protected String urlBase;
	protected String manufacturer;
	protected String modelName;
	protected String uniqueDeviceName;
	protected String uniqueServiceName;
	protected String server;
	protected String modelNumber;

	/**
	 * Set by setCustomNames and null until then; the getters replace null with an empty string.
	 */
	protected String shortName;
	protected String longName;
	private boolean forceMPEG2;
	private String universalProductCode;
	private String serialNumber;
	private String protocolInfo;
	/**
	 * The response body after ParamCrypt's decompress, exactly as parsed; getDescriptionXML
	 * returns it.
	 */
	private byte[] descriptionXml;
	private String modelDescription;
	/**
	 * Filled by the description parser in document order, one entry for each closed service
	 * element; loadServiceInfo then adds action names to its entries.
	 */
	List<UpnpService> upnpServiceList = new ArrayList<UpnpService>();

	/**
	 * Set when the parsed modelName or the SSDP Server header contains xbox in any case; this flag
	 * alone is enough for initMetaInfo to return true.
	 */
	private boolean xbox;
	/**
	 * Zero by default; compareTo uses it to order devices that have the same priority.
	 */
	private int amsDeviceId = 0;
	private int iconResId = 0;

	/**
	 * Needed by initMetaInfo, which reads it without a null check, and by getRemoteAddress, which
	 * returns null when it is missing.
	 */
	protected DatagramPacket ssdpPacket;
	
	/**
	 * Only initMetaInfo sets this, and always together with forceMPEG2, when one manufacturer
	 * check matches.
	 */
	private boolean proxyMode;
	
	public UpnpDevice() {
	}

	public UpnpDevice(String udn, String friendlyName) {
		this.uniqueDeviceName = udn;
		this.friendlyName = friendlyName;
	}

	/**
	 * Fetches the description at the given URL and builds a device from it. Returns null if the
	 * request, the decompression, the parsing or the service loading throws.
	 */
	public static UpnpDevice createInstanceFromXML(String deviceDescriptionUrl) {

		// create an instance to populate data from response
		UpnpDevice device = new UpnpDevice();
		device.location = deviceDescriptionUrl;
		// device is reassigned below, so the anonymous handler captures this final alias instead.
		final UpnpDevice deviceForHandler = device;

		DefaultHandler dh = new DefaultHandler() {

			// ===========================================================
			// Fields
			// ===========================================================

			String currentValue = null;

			// The service being built: created at each service start tag and added to the list at
			// its end tag.
			UpnpService currentService = null;

			// ===========================================================
			// Methods
			// ===========================================================
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// external entities are never fetched
				return new InputSource(new StringReader(""));
			}

			@Override
			public void startElement(String uri, String localName, String qName,
					Attributes attributes) throws SAXException {
				currentValue = "";
				if ("service".equals(qName)) {
					currentService = new UpnpService();
				}
			}
			
			@Override
			public void characters(final char[] ch, final int start,
					final int length) throws SAXException {
				currentValue += new String(ch, start, length);
			}

			@Override
			public void endElement(final String uri, final String localName,
					final String qName) throws SAXException {
				// populate device

				if (TAG_DEVICE_TYPE.equals(qName)) {
					// Each matching end tag overwrites its field, so if a tag appears more than
					// once, the last value in document order wins.
					deviceForHandler.deviceType = currentValue;
				} else if (TAG_FRIENDLY_NAME.equals(qName)) {
					deviceForHandler.friendlyName = currentValue;
				} else if (TAG_URLBASE.equals(qName)) {
					deviceForHandler.urlBase = currentValue;
				} else if (TAG_MANUFACTURER.equals(qName)) {
					deviceForHandler.manufacturer = currentValue;
				} else if (TAG_MODEL_NAME.equals(qName)) {
					deviceForHandler.modelName = currentValue;
					// The match ignores case, so a modelName such as "My XBOX Unit" sets the xbox
					// flag.
					if (deviceForHandler.modelName != null
							&& deviceForHandler.modelName.toLowerCase().indexOf(
									"xbox") != -1) {
						deviceForHandler.xbox = true;
					}
				} else if (TAG_UNIQUE_DEVICE_NAME.equals(qName)) {
					deviceForHandler.uniqueDeviceName = currentValue;
				} else if (TAG_UNIQUE_SERVICE_NAME.equals(qName)) {
					deviceForHandler.uniqueServiceName = currentValue;
				} else if (TAG_SERVER.equals(qName)) {
					deviceForHandler.server = currentValue;
				} else if (TAG_MODEL_NUMBER.equals(qName)) {
					deviceForHandler.modelNumber = currentValue;
				} else if (TAG_UPC.equals(qName)) {
					deviceForHandler.universalProductCode = currentValue;
				} else if (TAG_MODEL_DESCRIPTION.equals(qName)) {
					deviceForHandler.modelDescription = currentValue;
				} else if (TAG_SERIAL_NUMBER.equals(qName)) {
					deviceForHandler.serialNumber = currentValue;
				} else if (TAG_SERVICE_TYPE.equals(qName)) {
					// Service fields go to the most recent service element, which joins the list
					// only when its own end tag is reached.
					currentService.setServiceType(currentValue);
				} else if ("serviceId".equals(qName)) {
					currentService.setServiceId(currentValue);
				} else if ("SCPDURL".equals(qName)) {
					currentService.setSCPDURL(currentValue);
				} else if ("controlURL".equals(qName)) {
					currentService.setControlURL(currentValue);
				} else if ("eventSubURL".equals(qName)) {
					currentService.setEventSubURL(currentValue);
				} else if ("service".equals(qName)) {
					deviceForHandler.upnpServiceList.add(currentService);
				}
			}
		};

		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			final SAXParser sp = spf.newSAXParser();
			final OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder()
					.url(deviceDescriptionUrl)
					.build();
			// The whole body is read into memory and kept on the device before it is parsed.
			device.descriptionXml = ParamCrypt.getInstance().decompress(client.newCall(request).execute().body().bytes());
			InputSource src = new InputSource(new ByteArrayInputStream(device.descriptionXml));
			sp.parse(src, dh);
			// Only media renderers fetch service descriptions; other devices come back with their
			// services listed but with no action names.
			if( (device.getDeviceType() != null) && ( device.getDeviceType()
					.equals(DEVICE_TYPE_MEDIA_RENDERER))){
				device= loadServiceInfo(device);
			}
		} catch (final Exception e) {
			device = null;
		} 
		return device;
	}
	
	public List<UpnpService> getUpnpServiceList() {
		return upnpServiceList;
	}
	
	/**
	 * Returns the first service whose type equals serviceType exactly, or null when none matches
	 * or the list is empty.
	 */
	public UpnpService getService(String serviceType) {
		for (UpnpService upnpService : upnpServiceList) {
			if(upnpService.getServiceType() != null && upnpService.getServiceType().equals(serviceType))
				return upnpService;
		}
		return null;
	}

	/**
	 * For each AVTransport, ConnectionManager or RenderingControl service, resolves its SCPD URL
	 * against the device location and parses that document, so its action names land in the
	 * service. Any failure returns null instead of the device.
	 */
	private static UpnpDevice loadServiceInfo(UpnpDevice device) {
		final ServiceHandler serviceHandler = new ServiceHandler();
		SAXParserFactory spf = SAXParserFactory.newInstance();

		SAXParser sp;
		try {
			sp = spf.newSAXParser();
			// get scpd xml
			ArrayList<UpnpService> upnpServices = (ArrayList<UpnpService>) device
					.getUpnpServiceList();

			for (int i = 0; i < upnpServices.size(); i++) {
				UpnpService upnpService = (UpnpService) upnpServices.get(i);
				if(upnpService.getServiceType().equals("urn:schemas-upnp-org:service:AVTransport:1")||
						upnpService.getServiceType().equals("urn:schemas-upnp-org:service:ConnectionManager:1")||
						upnpService.getServiceType().equals("urn:schemas-upnp-org:service:RenderingControl:1")){
					// One handler is reused for every service; pointing it at this service sends
					// the parsed action names here.
					serviceHandler.setService(upnpService);
					String scpdUrlStr = upnpService.getSCPDURL();
					String urlBase = SsdpUtil.extractBaseUrl(device.location);
					String serviceUrl = null;
					if (!scpdUrlStr.startsWith("/")) {
						int pos = device.location.lastIndexOf("/");
						// When the location has no slash, the code falls back to the extracted
						// base URL plus a slash.
						if (pos == -1) {
							serviceUrl = urlBase + "/" + scpdUrlStr;
						} else {
							serviceUrl = device.location.substring(0, pos + 1)
									+ scpdUrlStr;
						}
					} else {
						// An absolute path is appended to the base URL taken from the location.
						serviceUrl = urlBase + scpdUrlStr;
					}
					// This parse overload fetches the document from the URL string itself.
					sp.parse(serviceUrl, serviceHandler);
				} 
			}
		} catch (final Exception e) {
			device = null;
		} 
		return device;
	}
	
	@Override
	public String toString() {
		return "{ deviceType: " + deviceType +
				", name: " + friendlyName +
				", modelName: " + modelName +
				", manufacturer: " + manufacturer + " }";
	}

	public String getDeviceType() {
		return deviceType;
	}
	
	public String getLocation() {
		return location;
	}

	public void logServices() {
	}

	public void logServiceActions() {
	}

	public String getUDN() {
		return uniqueDeviceName;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setSsdpPacket(DatagramPacket ssdpPacket) {
		this.ssdpPacket = ssdpPacket;
	}

	public DatagramPacket getSSDPPacket() {
		return ssdpPacket;
	}

	/**
	 * The IP address of the host that sent the SSDP packet, or null when no packet has been set.
	 */
	@Override
	public String getRemoteAddress() {
		return ssdpPacket != null ? this.ssdpPacket.getAddress().getHostAddress() : null;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModelDescription() {
		return modelDescription;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getUniqueDeviceName() {
		return uniqueDeviceName;
	}

	public String getUniversalProductCode() {
		return universalProductCode;
	}

	public String getServer() {
		return server;
	}

	public String getUrlBase() {
		return urlBase;
	}
	
	public void setForceMPEG2(boolean value){
		forceMPEG2 = value;
	}
	public byte[] getDescriptionXML() {
		return descriptionXml;
	}

	/**
	 * Requires setSsdpPacket first. Checks the lowercased packet text and the manufacturer to set
	 * the format and proxy flags, then returns true when all three media services are present or
	 * the xbox flag is set.
	 */
	public boolean initMetaInfo() {
		boolean result = false;
		String packet = new String(ssdpPacket.getData(), 0, ssdpPacket.getLength());
		// Lowercased so that the brand checks below match in any case.
		packet = packet.toLowerCase();
		// Set MPEG2 flag
		if (packet.indexOf("panasonic") != -1 || packet.indexOf("sony") != -1 || packet.indexOf("bravia") != -1) setForceMPEG2(true);
		if (getManufacturer() != null && getManufacturer().toLowerCase().indexOf("toshiba") != -1){
			setForceMPEG2(true);
			proxyMode = true;
		}
		// The header lookup runs on the lowercased packet text.
		String server = HTTPHeader.getValue(packet, "Server");
		if (server != null && server.toLowerCase().indexOf("xbox") != -1) xbox = true;
		// The service entries come from createInstanceFromXML, so a device built without a
		// description has none and can pass only through the xbox flag.
		if ((getService("urn:schemas-upnp-org:service:AVTransport:1") != null)
				&& (getService("urn:schemas-upnp-org:service:RenderingControl:1") != null)
				&& (getService("urn:schemas-upnp-org:service:ConnectionManager:1") != null)
				|| xbox){
			result = true;
		}
		return result;
	}
	
	public boolean isXbox() {
		return xbox;
	}
	
	public void setProtocolInfo(String sink){
		protocolInfo = sink;
	}

	public String getProtocolInfo(){
		return protocolInfo;
	}
	
	@Override
	public int getAmsDeviceId() {
		return amsDeviceId;
	}
	
	@Override
	public void setAmsDeviceId(int deviceId) {
		this.amsDeviceId = deviceId;
	}

	@Override
	public String getModelName() {
		return modelName;
	}

	@Override
	public String getModelNumber() {
		return modelNumber;
	}

	@Override
	public boolean isProxyMode() {
		return proxyMode;
	}

	@Override
	public int getIconResId() {
		return iconResId;
	}

	@Override
	public void setIconResId(int resId) {
		this.iconResId = resId;
	}

	@Override
	public boolean isForceMPEG2() {
		return forceMPEG2;
	}

	/**
	 * Sets shortName from the first brand string the lowercased manufacturer contains, checked in
	 * the order below, and falls back to friendlyName; friendlyName must be non-null. The first
	 * branch appends a TV, BD or HTS suffix chosen from friendlyName.
	 */
	@Override
	public void setCustomNames() {

		if (manufacturer == null || manufacturer.length() == 0) {
			shortName = friendlyName;
		} else {
			if(manufacturer.toLowerCase().contains("samsung")) {
				shortName = "Samsung";

				if (friendlyName.toLowerCase().contains("tv")) {
					shortName = shortName + " TV";
				} else if (friendlyName.toLowerCase().contains("bd")) {
					shortName = shortName + " BD";
				} else if (friendlyName.toLowerCase().contains("hts")) {
					shortName = shortName + " HTS";
				}

			} else	if(manufacturer.toLowerCase().contains("sony")) {
				shortName = "Sony";
			} else	if(manufacturer.toLowerCase().contains("lg")) {
				shortName = "LG";
			} else	if(manufacturer.toLowerCase().contains("panasonic")) {
				shortName = "Panasonic";
			} else	if(manufacturer.toLowerCase().contains("philips")) {
				shortName = "Philips";
			} else	if(manufacturer.toLowerCase().contains("western digital")) {
				shortName = "WD TV";
			} else	if(manufacturer.toLowerCase().contains("echostar")) {
				shortName = "DISH";
			} else	if(manufacturer.toLowerCase().contains("xbox")
					|| (manufacturer.toLowerCase().contains("microsoft corporation") && modelName.toLowerCase().contains("xbox"))) {
				shortName = "Xbox";
			} else	if(manufacturer.toLowerCase().contains("eureka")) {
				shortName = "Chromecast";
			} else	if(manufacturer.toLowerCase().contains("apple")) {
				shortName = "Apple TV";
			} else	if(manufacturer.toLowerCase().contains("sharp")) {
				shortName = "Sharp";
			} else {
				shortName = friendlyName;
			}    
		}

		// shortName is quoted as a regex so that a shortName copied from
		// friendlyName, like "[TV] Name", matches literally.
		String regexpEscapedShortName = Pattern.quote(shortName);
		// When a branch sets shortName to a word that friendlyName contains, that word is removed
		// ignoring case: shortName "X" with friendlyName "x Living Room" gives longName "X (Living
		// Room)".
		String tempLongName = friendlyName.replaceAll("(?i)" + regexpEscapedShortName, "").replaceAll("\\[TV\\]", "").replaceAll("\\[\\]", "").trim();

		// After trim the value is never null, so only the empty case applies. Example: for an
		// unlisted manufacturer, shortName "Den Player" is copied from friendlyName, removing it
		// leaves "", modelName "M1" is used, and longName becomes "Den Player (M1)".
		if(tempLongName == null || tempLongName.length() == 0){
			tempLongName = getModelName();
		}

		if(tempLongName != null && tempLongName.length() > 0) {
			longName = shortName + " (" + tempLongName + ")";
		} else {
			longName = shortName;
		}
	}

	/**
	 * On the first call with no name set, stores an empty string, so later callers never get null.
	 */
	@Override
	public String getShortName() {
		if(shortName == null)
			shortName = "";
		return shortName;
	}

	@Override
	public String getLongName() {
		if(longName == null)
			longName = "";
		return longName;
	}

	/**
	 * Orders by the ordinal of the Priority enum, then by ascending amsDeviceId. For example, two
	 * OTHER devices with ids 3 and 7 give -1 for 3 against 7, and equal priority with an equal id
	 * gives 0.
	 */
	@Override
	public int compareTo(Device another) {
		if(this.getPriority().ordinal() < another.getPriority().ordinal()) {
			return -1;
		} else if(this.getPriority().ordinal() > another.getPriority().ordinal()) {
			return 1;
		}
		else {
			if(this.amsDeviceId > another.getAmsDeviceId()) {
				return 1;
			} else if(this.amsDeviceId < another.getAmsDeviceId()) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * The first brand string the lowercased manufacturer contains decides the priority, checked in
	 * the order below. A null or empty manufacturer, or no match, gives OTHER.
	 */
	@Override
	public Priority getPriority() {

		if(manufacturer != null && manufacturer.length() > 0) {        		  	
			if(manufacturer.toLowerCase(Locale.getDefault()).contains("samsung")) {
				return Device.Priority.SAMSUNG;
			} else	if(manufacturer.toLowerCase(Locale.getDefault()).contains("lg")) {
				return Device.Priority.LG;
			} else	if(manufacturer.toLowerCase(Locale.getDefault()).contains("sony")) {
				return Device.Priority.SONY;
			} else	if(manufacturer.toLowerCase(Locale.getDefault()).contains("sharp")) {
				return Device.Priority.SHARP;
			} else	if(manufacturer.toLowerCase(Locale.getDefault()).contains("panasonic")) {
				return Device.Priority.PANASONIC;
			} else	if(manufacturer.toLowerCase(Locale.getDefault()).contains("philips")) {
				return Device.Priority.PHILIPS;
			} else	if(manufacturer.toLowerCase(Locale.getDefault()).contains("xbox")
					|| (manufacturer.toLowerCase(Locale.getDefault()).contains("microsoft corporation") && modelName.toLowerCase(Locale.getDefault()).contains("xbox"))) {
				return Device.Priority.XBOX;
			}
		}

		return Device.Priority.OTHER;
	}

	/**
	 * Subclasses can turn seeking off; RokuDevice returns false.
	 */
	public boolean isSeekSupported() {
		return true;
	}
	

	/**
	 * Collects the action names from a service description into the service given by setService.
	 * loadServiceInfo shares one instance across all the services it parses.
	 */
	private static class ServiceHandler extends DefaultHandler {
		// ===========================================================
		// Fields
		// ===========================================================

		String currentValue;

		UpnpService currentUpnpService;

		/**
		 * True between an action's start and end tags.
		 */
		private boolean isAction = false;

		/**
		 * True between an argument's start and end tags, so argument names are not taken as action
		 * names.
		 */
		private boolean isArgument = false;

		private void setService(UpnpService upnpService) {
			this.currentUpnpService = upnpService;
		}

		// ===========================================================
		// Methods
		// ===========================================================
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// external entities are never fetched
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if ("action".equals(qName)) {
				isAction = true;
			}
			if ("argument".equals(qName)) {
				isArgument = true;
			}
			currentValue = "";
		}
		
		@Override
		public void characters(final char[] ch, final int start,
				final int length) throws SAXException {
			currentValue += new String(ch, start, length);
		}

		@Override
		public void endElement(final String uri, final String localName,
				final String qName) throws SAXException {
			
			if (isAction && "action".equals(qName)) {
				isAction = false;
			}
			if ("argument".equals(qName)) {
				isArgument = false;
			}
			
			// The name element of each action is added. Argument names nested inside it and
			// names outside actions are not added.
			if (isAction && !isArgument && "name".equals(qName) && currentUpnpService != null) {
				currentUpnpService.getActionList().add(currentValue);
			}

		}
	}
}
