package com.telmezo.ams.upnp;

import java.util.ArrayList;
import java.util.List;

/**
 * One service of a UpnpDevice as listed in its description: type, id, SCPD, control and event
 * URLs, plus the action names read from the SCPD.
 */
public class UpnpService {

	private String serviceType;
	private String serviceId;
	private String scpdURL;
	private String controlURL;
	private String eventSubURL;
	private List<String> actionList = new ArrayList<String>();

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getSCPDURL() {
		return scpdURL;
	}

	public void setSCPDURL(String scpdURL) {
		this.scpdURL = scpdURL;
	}

	public String getControlURL() {
		return controlURL;
	}

	public void setControlURL(String controlURL) {
		this.controlURL = controlURL;
	}

	public String getEventSubURL() {
		return eventSubURL;
	}

	public void setEventSubURL(String eventSubURL) {
		this.eventSubURL = eventSubURL;
	}

	/**
	 * The live list of action names; the SCPD parser adds to it directly.
	 */
	public List<String> getActionList() {
		return actionList;
	}

	/**
	 * Returns the name if the service offers an action of that name (exact match), else null.
	 */
	public String getAction(String name) {
		if (name == null) {
			return null;
		}
		for (String action : actionList) {
			if (name.equals(action)) {
				return action;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "{ serviceType: " + serviceType + ", controlURL: " + controlURL + ", actions: " + actionList + " }";
	}
}
