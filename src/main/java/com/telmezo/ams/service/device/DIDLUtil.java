/*
 * Builds the UPnP AVTransport inputs for playback: the URI a renderer should fetch and the
 * DIDL-Lite metadata describing it. generateDIDL and getAVTransportURI both go through
 * generateURLResources, which picks a stream URL from device traits, the item's channel and its
 * content type, and appends one or more res tags; generateDIDL then wraps those tags in the item
 * template. The welcome and advert methods fill fixed templates instead. Stream URLs on the local
 * server carry parameters encrypted by ParamCrypt, so each encrypt call captures whatever
 * properties are set at that moment, and later changes affect only later URLs.
 */
package com.telmezo.ams.service.device;

import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.service.DeviceController;
import com.telmezo.ams.service.HttpProxy;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.service.data.AdItem;
import com.telmezo.ams.service.data.Channel;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.upnp.Device;
import com.telmezo.ams.upnp.format.Format;
import com.telmezo.ams.upnp.format.FormatFactory;
import com.telmezo.ams.upnp.format.MPEGVideoFormat;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.Duration;
import com.telmezo.ams.util.FileUtil;
import com.telmezo.ams.util.IOUtils;
import com.telmezo.ams.util.NetworkUtil;
import com.telmezo.ams.util.ParamCrypt;
import com.telmezo.ams.util.StringUtil;
import com.telmezo.ams.youtube.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Contains methods for generating DIDL XML to be sent to UPNP devices when starting playback
 */
public class DIDLUtil {
    
    /**
     * Item template for feed content; generateDIDL fills each brace placeholder with plain
     * String.replace, so values go in without any XML escaping beyond what the caller applies to
     * the title.
     */
    private static final String TEMPLATE_DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\"><item id=\"{id}\" parentID=\"{parent_id}\" restricted=\"{restricted}\"><upnp:storageMedium>{storage_medium}</upnp:storageMedium><upnp:writeStatus>{write_status}</upnp:writeStatus><dc:title>{title}</dc:title><upnp:class>{class}</upnp:class><dc:date>{date}</dc:date><upnp:storageUsed>{storage_used}</upnp:storageUsed>{res_tags}</item></DIDL-Lite>";
    /**
     * The size, resolution and duration placeholders sit right after the protocolInfo attribute
     * and become either a leading-space attribute or an empty string, so absent values leave no
     * empty attributes.
     */
    private static final String TEMPLATE_RES = "<res protocolInfo=\"{protocol_info}\"{size}{resolution}{duration}>{url}</res>";
    private static final String WELCOME_DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\"><item id=\"welcome\" parentID=\"18\" restricted=\"1\"><upnp:storageMedium>UNKNOWN</upnp:storageMedium><upnp:writeStatus>UNKNOWN</upnp:writeStatus><dc:title>Welcome to Flipps</dc:title><upnp:class>object.item.imageItem.photo</upnp:class><dc:date>2012-12-15T12:00:00</dc:date><res protocolInfo=\"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000\" resolution=\"1920x1080\">{welcome_image_url}</res></item></DIDL-Lite>";
    /**
     * Parses feed published/updated dates; the pattern expects milliseconds and a literal Z, and
     * the static block pins it to UTC. It is one shared instance, so generateDIDL locks on it
     * because SimpleDateFormat is not thread-safe.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
    
    /**
     * Fallback format used when FormatFactory returns none for the item's MIME type.
     */
    private static MPEGVideoFormat mpeg4 = new MPEGVideoFormat();
    
    /**
     * Public and mutable; read once at class load from the welcome.url setting, with a built-in
     * default.
     */
    public static String WELCOME_URL = AmsApplication.getSetting("welcome.url", "http://thumbs.media.example/ims/logo_hd.jpg");
    
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    
    /**
     * Advert template: an optional MP4 res slot followed by four MPEG transport-stream res entries
     * that differ only in DLNA profile name and share one duration placeholder.
     */
    private static final String AD_DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\"><item id=\"advert\" parentID=\"18\" restricted=\"1\"><upnp:storageMedium>UNKNOWN</upnp:storageMedium><upnp:writeStatus>UNKNOWN</upnp:writeStatus><dc:title>Advertisement</dc:title><upnp:class>object.item.videoItem</upnp:class><dc:date>{date}</dc:date>{ad_mp4_res}<res duration=\"{ad_duration}\" protocolInfo=\"http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_EU_ISO;DLNA.ORG_OP=10;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01700000000000000000000000000000\">{ad_url_1}</res><res duration=\"{ad_duration}\" protocolInfo=\"http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_NA_ISO;DLNA.ORG_OP=10;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01700000000000000000000000000000\">{ad_url_2}</res><res duration=\"{ad_duration}\" protocolInfo=\"http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_KO_ISO;DLNA.ORG_OP=10;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01700000000000000000000000000000\">{ad_url_3}</res><res duration=\"{ad_duration}\" protocolInfo=\"http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_JP_ISO;DLNA.ORG_OP=10;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01700000000000000000000000000000\">{ad_url_4}</res></item></DIDL-Lite>";
    /**
     * Filled separately and dropped into the ad_mp4_res slot; left out entirely when the device
     * forces MPEG2.
     */
    private static final String AD_MP4_RES = "<res protocolInfo=\"http-get:*:video/mp4:{mp4_dlna_features}\" duration=\"{ad_duration}\"  size=\"{ad_size}\">{ad_url_mpeg4}</res>";
    
    
    static {
        SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    /**
     * Returns the resources from generateURLResources with the full item DIDL attached as
     * transport metadata; action selects the AmsProperties instance that parameterises the stream
     * URLs.
     */
    public static AVTransportResources generateDIDL(FeedItem feedItem, Device device, boolean isTrailer, String action) {
        Channel    originalChannel = AmsApplication.getApplication().getSharingService().getOriginalChannel(feedItem);
        
        // An MD5 of the item URL, with the original channel id appended when the sharing service
        // knows one, so the same URL shared from different channels gets different ids.
        String id = originalChannel != null ? StringUtil.md5(feedItem.getUrl() + originalChannel.getChannelId()) 
                                            : StringUtil.md5(feedItem.getUrl());

        String title;
        if (feedItem.getTitle()!=null) {
            // Replacing &, < and > with underscores keeps the title from breaking the XML, since
            // the template is filled without escaping.
            title = feedItem.getTitle().replace("&", "_").replace(">", "_").replace("<", "_");
        } else {
            title = "[Unknown]";
        }
        
        if (isTrailer) {
            title += " [Trailer]";
        }
        
        /* If it is a playlist set the title to the name of the playlist */
        if (feedItem.getPlaylist()!=null) {
            // A playlist title replaces both the cleaned item title and any " [Trailer]" suffix,
            // and is passed through the same replacements.
            title = feedItem.getPlaylist().getTitle().replace("&", "_").replace(">", "_").replace("<", "_");
        }

        long datetime;
        
        try {
            // The published date wins over the updated date; an unparseable date and a missing
            // pair both fall back to the current time, through the catch or the else branch.
            if (feedItem.getPublished()!=null) {
	            // Try to parse the published date
	            synchronized (SDF) { datetime = SDF.parse(feedItem.getPublished()).getTime(); }
            } else if (feedItem.getUpdated()!=null) {
                // Try to parse the updated date
                synchronized (SDF) { datetime = SDF.parse(feedItem.getUpdated()).getTime(); }
            } else {
                datetime = new Date().getTime();
            }

        } catch (Exception ex) {
            datetime = new Date().getTime();
        }
        AVTransportResources didlResources = generateURLResources(feedItem, originalChannel,device, isTrailer, action);
        String didl = TEMPLATE_DIDL
                        .replace("{id}", id)
                        .replace("{parent_id}", feedItem.getLayout().getId())
                        .replace("{restricted}", "1")
                        .replace("{storage_medium}", "UNKNOWN")
                        .replace("{write_status}", "UNKNOWN")
                        .replace("{title}", title)
                        .replace("{class}", "object.item.videoItem")
                        .replace("{date}", DIDLUtil.generateDate(datetime))
                        .replace("{storage_used}", String.valueOf(isTrailer ? feedItem.getTrailer().getSize() : feedItem.getSize()))
                        .replace("{res_tags}", didlResources.getMetaDataResourceTags());

        didlResources.setAvTransportURIMetaData(didl);
        return didlResources;
    }
    
    /**
     * Builds a fixed photo item pointing at the welcome image served through the local stream
     * server; the result carries the metadata but no separate resource tags.
     */
    public static AVTransportResources generateWelcomeDIDL(Device device) {
        
        
        AmsProperties params = AmsProperties.getInstance("G");
        params.setProperty("u",WELCOME_URL);
        // K carries the channel id in the other methods here; the welcome image uses 0.
        params.setProperty("K","0");
        params.setProperty("I", String.valueOf(device.getAmsDeviceId()));
        
        String baseUrl    = "http://" + NetworkUtil.getStreamServerIP() + ":" + RemoteGateway.streamServerPort + "/" + "app" + "/";

        // The encrypted parameter block forms the path segment, and the .jpg extension matches the
        // image/jpeg protocolInfo in the template.
        String url = baseUrl + ParamCrypt.encrypt(params) + ".jpg";
        String didl = WELCOME_DIDL.replace("{welcome_image_url}", url);
        return new AVTransportResources(url, didl, null);
    }
    

    /**
     * Builds advert metadata with four or five res entries and returns the MP4 URL as the
     * transport URI when one was made, otherwise the first MPEG URL.
     */
    public static AVTransportResources generateAdDIDL(AdItem adItem, Device device) {
        
        String baseUrl    = "http://" + NetworkUtil.getStreamServerIP() + ":" + RemoteGateway.streamServerPort + "/" + "app" + "/";
        AmsProperties params = AmsProperties.getInstance("G");
        params.setProperty("u", adItem.getMediaFile());
        params.setProperty("c", "preroll");
        params.setProperty("K", String.valueOf(adItem.getChannelId()));
        params.setProperty("i",  String.valueOf(adItem.getChannelId()));
        params.setProperty("I", String.valueOf(device.getAmsDeviceId()));
        // Unlike the feed path, which uses getCurrentPlaybackId, the advert takes the next
        // playback id.
        params.setProperty("1S", DeviceController.getNextPlaybackId());
        params.setProperty("1d", adItem.getDuration());
        
        // The advert date is formatted in the device's default time zone, not UTC.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        String date  = sdf.format(new Date());
        
        String adUrlsTag = ""; 
        String url = null;
        if (!device.isForceMPEG2()){
            url      = baseUrl + ParamCrypt.encrypt(params) + ".mp4";
            String dlnaFlags = "DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000";
            String manufacturer = device.getManufacturer();
            // For manufacturers whose name contains this substring, the MP4 protocolInfo features
            // become a wildcard instead of the AVC profile string.
            if (manufacturer.toLowerCase().indexOf("xenon")!=-1) {
                dlnaFlags = "*";
            }
            adUrlsTag   = AD_MP4_RES.replace("{ad_duration}",Duration.format(adItem.getDuration())).replace("{ad_size}", String.valueOf(adItem.getSize())).replace("{ad_url_mpeg4}", url).replace("{mp4_dlna_features}", dlnaFlags);
        }
        // Set after the MP4 URL is encrypted, so x=1 appears only in the MPEG URLs.
        params.setProperty("x", "1");
        // All four MPEG URLs are encrypted from the same unchanged parameters; only the DLNA
        // profiles of their res entries differ.
        String url_1    = baseUrl + ParamCrypt.encrypt(params) + ".mpg";
        String url_2    = baseUrl + ParamCrypt.encrypt(params) + ".mpg";
        String url_3    = baseUrl + ParamCrypt.encrypt(params) + ".mpg";
        String url_4    = baseUrl + ParamCrypt.encrypt(params) + ".mpg";
        String didl = AD_DIDL.replace("{date}",date)
                             .replace("{ad_mp4_res}", adUrlsTag)
                             .replaceAll("\\{ad_duration\\}", Duration.format(adItem.getDuration()))
                             .replace("{ad_url_1}", url_1)
                             .replace("{ad_url_2}", url_2)
                             .replace("{ad_url_3}", url_3)
                             .replace("{ad_url_4}", url_4);
        // Checked after the DIDL is built, so the metadata still lists the MPEG URL under ad_url_1
        // while playback starts on the MP4 URL.
        if (url!=null) {
            /* Play the MP4 url */
            url_1 = url;
        }
        return new AVTransportResources(url_1, didl, null);
    }
    
    
    /**
     * Returns only the transport URI, always with action G; the res tags built along the way are
     * discarded, though any content-length lookup still runs.
     */
    public static String getAVTransportURI(FeedItem feedItem, Channel originalChannel, Device device, boolean isTrailer){
        AVTransportResources didlResources = generateURLResources(feedItem,originalChannel, device, isTrailer, "G");
        return didlResources.getAvTransportURI();
    }
    
    /**
     * Chooses the transport URI and builds res tags. A first pass adds at most one primary res,
     * skipped when MPEG2 is forced outside the isLG cast-URL case; a second pass may add four MPEG
     * entries and override the URI. Example: a forced-MPEG2 device playing a video/mp4 item gets
     * no primary res, four MPEG entries, and the first MPEG URL as its URI.
     */
    private static AVTransportResources generateURLResources(FeedItem feedItem, Channel channel, Device device, boolean isTrailer, String action) {
     
        StringBuilder didlBuilder = new StringBuilder();
        
        String mimeType   = feedItem.getContentType();
        
        // Playlists are always described as MPEG video, which also steers the format lookup and
        // the second-pass check.
        if (feedItem.getPlaylist()!=null) {
            mimeType = "video/mpeg";
        }
        Format format = FormatFactory.getFormat(mimeType);
        if (format==null) {
          /* Unknown format, fall back to MPEG video */
          format = mpeg4;
        }
        
        String protocolInfo = "http-get:*:" + mimeType + ":" +
                              format.getDlnaContentFeatures(device);
        
        // A null device is allowed throughout: it counts as not forcing MPEG2 and not isLG, and
        // gets device id 1.
        boolean  forceMPEG2 = device == null ? false 
                                             : device.isForceMPEG2();
        
        // Channel 1 items always use the mp4 extension; others take the extension of the trailer
        // or item URL.
        String   suffix = feedItem.getChannelId() == 1 ? "mp4" : FileUtil.getSuffix(isTrailer?feedItem.getTrailer().getUrl():feedItem.getUrl());
        
        if (feedItem.getPlaylist()!=null) {
            /* Playlists with MPEG2 only */
            forceMPEG2 = true;
            suffix     = "mpg";
        }
        
        //Channels can configure DLNA streaming on a specific server
        String   baseUrl;
        if (channel!=null && channel.getStreamingServer()!=null) {
            // A channel's own streaming server, passed through IOUtils.resolve, replaces the local
            // stream server IP and port.
            baseUrl  = "http://" + IOUtils.resolve(channel.getStreamingServer());
		} else {
		    baseUrl  = "http://" + NetworkUtil.getStreamServerIP() + ":" + RemoteGateway.streamServerPort;
        }
        String   basePath   = baseUrl + "/" + "app" + "/";
        
        // params is changed further below, so each ParamCrypt.encrypt call captures only the
        // properties set up to that point.
        AmsProperties params = AmsProperties.getInstance(action);
        // c becomes trailer for trailers and unknown for channel 0; otherwise it is left as the
        // instance already holds it.
        if (isTrailer) {
            params.setProperty("c", "trailer");
        } else if (feedItem.getChannelId() == 0) {
            params.setProperty("c", "unknown");
        }
        params.setProperty("K",  String.valueOf(feedItem.getChannelId()));
        
        // Channel 0 items send their URL unchanged, trailers send the trailer URL, and other items
        // send the shortened item URL.
        if (!isTrailer && feedItem.getChannelId()==0) {
            params.setProperty("u", feedItem.getUrl());
        } else if (isTrailer) {
            params.setProperty("u", feedItem.getTrailer().getUrl());
        } else {
            params.setProperty("u", StringUtil.shorten(feedItem.getUrl()));
        }
        
        if (device == null) {
            params.setProperty("I", "1");
        } else {
            params.setProperty("I",  String.valueOf(device.getAmsDeviceId()));
        }
        params.setProperty("1S", DeviceController.getCurrentPlaybackId());
        
        
        String size = null;
        // Only positive sizes are kept, so a zero size leaves the attribute to a later lookup or
        // to omission.
        if (isTrailer) {
            if (feedItem.getTrailer().getSize() > 0) {
                size = Long.toString(feedItem.getTrailer().getSize());
            }
        } else if (feedItem.getSize() > 0) {
            size = Long.toString(feedItem.getSize());
        }
        
        String resolution = null;
        if (!isTrailer && feedItem.getResolution() != null && feedItem.getResolution().length() > 0) {
            resolution = feedItem.getResolution();
        }
        
        String duration = null;
        if (isTrailer) {
            if (feedItem.getTrailer().getDuration() > 0) {
                duration = Duration.format(feedItem.getTrailer().getDuration());
            }
        } else if (feedItem.getPlaylist()!=null) {
            duration = Duration.format(feedItem.getPlaylist().getDuration());
        } else if (feedItem.getDuration() > 0) {
            duration = Duration.format(feedItem.getDuration());
        }
        
        
        String url = null;
        
        boolean isLG = false;
        
        if (device!=null && device.getManufacturer()!=null) {
            isLG = device.getManufacturer().toLowerCase().startsWith("lg electronics");
        }

        // isLG devices with a cast URL always skip this branch and play the cast URL directly.
        if(forceMPEG2 && (!isLG || feedItem.getCastUrl()==null)) {
            url      = basePath + ParamCrypt.encrypt(params) + "." + suffix;
        } else {
            if (isLG && feedItem.getCastUrl()!=null) {
                url = feedItem.getCastUrl();
            } else {
                // With direct streaming on, channel 1 items go through the local HttpProxy direct
                // path keyed by item id instead of the encrypted app path.
                if (feedItem.getChannelId() == 1 && Config.directStreaming) {
                    url = "http://" + HttpProxy.getInterfaceAddress() + ":" + HttpProxy.getPort() + "/" + "direct" + "/" + feedItem.getId() + ".mp4";
                } else {
                    url      = basePath + ParamCrypt.encrypt(params) + "." + suffix;
                }
            }
            
            // With no known size, the content length is fetched from the chosen URL; a failure
            // only logs a warning and the size attribute is omitted.
            if (size == null) {
                // We don't have a size so we will try to get it.
                try {
                    long length = IOUtils.getContentLength(url);
                    size = Long.toString(length);
                } catch (Exception ex) {
                    Log.w("DIDLUtil","Could not get size with HEAD request.");
                }
            }
            
            String resTag =  TEMPLATE_RES.replace("{duration}", duration == null ? "" : " duration=\"" + duration + "\"")
                                         .replace("{size}", size == null ? "" : " size=\"" + size + "\"")
                                         .replace("{resolution}", resolution == null ? "" : " resolution=\"" + resolution + "\"")
                                         .replace("{protocol_info}", protocolInfo)
                                         .replace("{url}", url);
            
            
            didlBuilder.append(resTag);
        }
        
        /* Add MPEG2 transport stream DIDL resources */
        
        if (mimeType.startsWith("video")) {
        }
        
        // The second pass runs for playlists, or for video/mp4 content when MPEG2 is forced or the
        // device reports isXbox, except on isLG devices with a cast URL.
        if ((mimeType.startsWith("video/mp4") && (!isLG || feedItem.getCastUrl()==null) && (forceMPEG2 || (device!=null && device.isXbox()))) || feedItem.getPlaylist()!=null) {
            
            String pn[]       = new String[] {"MPEG_TS_SD_EU_ISO",
                                              "MPEG_TS_SD_NA_ISO",
                                              "MPEG_TS_SD_KO_ISO",
                                              "MPEG_TS_SD_JP_ISO"};
            
            
            // For playlists, c and u are overwritten with playlist and the playlist id; the
            // primary URL was already encrypted with the earlier values.
            if (feedItem.getPlaylist()!=null) {
                params.setProperty("c", "playlist");
                params.setProperty("u", String.valueOf(feedItem.getPlaylist().getId()));
            }
            params.setProperty("x", "1");
            params.setProperty("b", suffix);

            
            for (int i = 0;i<pn.length;i++) {
                params.setProperty("g", String.valueOf(i));
                // Each entry's parameters differ only in the g index, 0 to 3; action 8 gives an
                // .m3u8 extension instead of .mpg.
                String mpeg2url = basePath + ParamCrypt.encrypt(params) + (action.equals("8")?".m3u8":".mpg");
                String protocol = "http-get:*:video/mpeg:DLNA.ORG_PN=" + pn[i] + ";DLNA.ORG_OP=10;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01700000000000000000000000000000";
                String resTag =  TEMPLATE_RES.replace("{duration}", duration == null ? "" : " duration=\"" + duration + "\"")
                                             .replace("{size}", "")
                                             .replace("{resolution}", "")
                                             .replace("{protocol_info}", protocol)
                                             .replace("{url}", mpeg2url);
                didlBuilder.append(resTag);
                if (i==0) {
                    /* The first MPEG2 resource becomes the transport URI where needed */
                    if (device != null && device.isXbox() && url==null) {
                        url = mpeg2url;
                    }

                    // When MPEG2 is forced, the first MPEG URL replaces the URI chosen in the
                    // first pass.
                    if (forceMPEG2) {
                        url = mpeg2url;
                    }
                }
            }
        }
        // Metadata stays null here; generateDIDL fills it in afterwards.
        return new AVTransportResources(url, null, didlBuilder.toString());
    }


    /**
     * Generates a UPnP compatible datetime
     */
    private static String generateDate(long millis) {
    	// Returns an empty string if formatting throws, after logging the exception message.
    	String ret = "";

    	try {
	        Date date = new Date(millis);
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	        ret = sdf.format(date);
	    } catch (Exception ex) {
	        Log.w("DIDLUtil", ex.getMessage());
	    }
        return ret;
    }



}
