package com.welvobex.sslvpn.development.utils;

import android.util.Xml;

import com.garvira.PLog;
import com.welvobex.sslvpn.development.model.VersionInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

/**
 * 解析网关上的版本文件：
 * sslvpn-version.xml 的元素 versionCode、isUpdate(0 不更新, 1 强制, 2 可选)、
 * updateMessage(Base64)、apkName、package_name；
 * android-version.xml 的元素 versionName。
 */
public class XMLParserUtil {

    private XMLParserUtil() {
    }

    /**
     * is 为 null 时解析 xml 文本。解析失败返回 null。
     */
    public static VersionInfo getUpdateInfo(InputStream is, String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            if (is != null) {
                parser.setInput(is, "UTF-8");
            } else {
                parser.setInput(new StringReader(xml));
            }
            VersionInfo info = new VersionInfo();
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("versionCode".equals(name)) {
                    info.setVersionCode(Integer.parseInt(parser.nextText().trim()));
                } else if ("isUpdate".equals(name)) {
                    info.setIsUpdate(Integer.parseInt(parser.nextText().trim()));
                } else if ("updateMessage".equals(name)) {
                    info.setUpdateMessage(parser.nextText().trim());
                } else if ("apkName".equals(name)) {
                    info.setApkName(parser.nextText().trim());
                } else if ("package_name".equals(name)) {
                    info.package_name_gateway = parser.nextText().trim();
                }
            }
            return info;
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            PLog.e("XMLParserUtil.getUpdateInfo: parse version xml failed, " + e);
            return null;
        }
    }

    /**
     * 读出版本名，没有时返回 null。
     */
    public static String getUpdateName(InputStream is) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "versionName".equals(parser.getName())) {
                    return parser.nextText().trim();
                }
            }
        } catch (XmlPullParserException e) {
            PLog.e("XMLParserUtil.getUpdateName: parse version xml failed, " + e);
        }
        return null;
    }
}
