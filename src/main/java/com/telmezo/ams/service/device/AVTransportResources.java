/*
 * Bundles three strings so they travel as one value: a transport URI, its metadata and a set of
 * resource tags. The constructor sets all three, each has a plain getter and setter, and no value
 * is checked, so any may be null.
 */
package com.telmezo.ams.service.device;

public class AVTransportResources {

    

    private String avTransportURI;
    private String avTransportURIMetaData;
    private String metaDataResourceTags;

    public AVTransportResources(String avTransportURI, String avTransportURIMetaData, String metaDataResourceTags) {
        this.avTransportURI = avTransportURI;
        this.avTransportURIMetaData = avTransportURIMetaData;
        this.metaDataResourceTags = metaDataResourceTags;
    }
    
    public String getAvTransportURI() {
        return avTransportURI;
    }
    
    public void setAvTransportURI(String avTransportURI) {
        this.avTransportURI = avTransportURI;
    }
    
    public String getAvTransportURIMetaData() {
        return avTransportURIMetaData;
    }
    
    public void setAvTransportURIMetaData(String avTransportURIMetaData) {
        this.avTransportURIMetaData = avTransportURIMetaData;
    }
    
    
    public String getMetaDataResourceTags() {
        return metaDataResourceTags;
    }

    public void setMetaDataResourceTags(String metaDataResourceTags) {
        this.metaDataResourceTags = metaDataResourceTags;
    }

}
