/*
 * Stand-in for the WeChat SDK's WXImageObject (WeChat is not rebuilt here).
 */
package com.tencent.mm.opensdk.modelmsg;

import java.io.File;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public String imagePath;

    @Override
    public boolean checkArgs() {
        return imagePath != null && new File(imagePath).isFile();
    }
}
