// Stand-in for the sign-in/billing service SDK's WXTextObject (not the real library): text content of a message.
package com.tencent.mm.opensdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {

    public String text;
}
