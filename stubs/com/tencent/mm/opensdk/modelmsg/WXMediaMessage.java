// Stand-in for the sign-in/billing service SDK's WXMediaMessage (not the real library): a message to share.
package com.tencent.mm.opensdk.modelmsg;

public class WXMediaMessage {

    public IMediaObject mediaObject;
    public String description;
    public byte[] thumbData;

    public interface IMediaObject {
    }
}
