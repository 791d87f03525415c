/*
 * Turns campaign text into a Campaign. It accepts either XML whose app elements carry id, repeat,
 * image and package children, or a plain semicolon-delimited record format. parse picks the format
 * from the first non-blank character. It returns null when either format fails, which
 * CampaignLoader reports as reason 2.
 */
package com.veldanix.bridge.promotion;

import android.util.Log;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CampaignParser {

    String content;

    public CampaignParser(String content) {
        this.content = content;
    }

    // Plain-text format: records of "Id:...;Repeat:...;Link:...;Itunesid:...;Image:...;Appname:...;"
    private Campaign parsePlain() {
        // Each pass finds the next "Id:" at or after start, then takes every other field from its
        // first occurrence after start, each value ending at the next semicolon. For
        // "Id:3;Repeat:2;Link:x;Itunesid:com.a;Image:p.png;Appname:A;" this yields id 3, display
        // limit 2, package com.a, image p.png and name A. A missing semicolon after Id or a
        // non-numeric Repeat throws, and parse turns that into null.
        Campaign campaign = new Campaign();

        int start = 0;
        int index;
        while ((index = content.indexOf("Id:", start)) >= 0) {
            int lastIndex = content.indexOf(";", index);
            String id = content.substring(index+3, lastIndex);

            lastIndex = content.indexOf("Repeat:", start);
            index = content.indexOf(";", lastIndex);
            String repeat = content.substring(lastIndex+7, index);

            lastIndex = content.indexOf("Link:", start);
            index = content.indexOf(";", lastIndex);
            String link = content.substring(lastIndex+5, index);

            lastIndex = content.indexOf("Itunesid:", start);
            index = content.indexOf(";", lastIndex);
            String iTunesId = content.substring(lastIndex+9, index);

            lastIndex = content.indexOf("Image:", start);
            index = content.indexOf(";", lastIndex);
            String image = content.substring(lastIndex+6, index);

            lastIndex = content.indexOf("Appname:", start);
            index = content.indexOf(";", lastIndex);
            String appName = content.substring(lastIndex+8, index);

            // The Itunesid value becomes the package name, which Promotion uses for the installed
            // check and passes to the promotion screen.
            Campaign.App app = campaign.new App(id, appName, iTunesId, image);
            app.setDisplayLimit(Integer.parseInt(repeat));
            campaign.addApp(app);

            // The next search begins just past the Appname semicolon, so each record is expected
            // to end with its Appname field.
            start = index + 1;
        }

        return campaign;
    }


    public Campaign parse() {
        Campaign campaign = null;

        try {
            // Content that does not start with "<" after trimming is read as the plain format; its
            // exceptions are caught below as well.
            if (!content.trim().startsWith("<")) {
                return parsePlain();
            }
            campaign = new Campaign();

            Campaign.App app = null;
            // Holds the text of the most recent TEXT event, so each child's end tag takes the text
            // read just inside it.
            String referenceText = null;

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new ByteArrayInputStream(content.getBytes("UTF-8")), "UTF-8");

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    // Only the app tag starts a new App; the child fields are handled on their end
                    // tags.
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("app")) {
                            app = campaign.new App();
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("app")) {
                            assert (app != null);
                            // Apps are added in document order as their elements close.
                            campaign.addApp(app);
                            if (Promotion.DEBUG_LOG) {
                                Log.d("CampaignParser", app.getId() + " - " + app.getDisplayLimit() + " - " + app.getImageUrl() + " - " + app.getPackageName());
                            }
                            app = null;
                        } else if (parser.getName().equals("id")) {
                            assert (app != null && referenceText != null);
                            app.setId(referenceText);
                            referenceText = null;
                        } else if (parser.getName().equals("repeat")) {
                            assert (app != null && referenceText != null);
                            // A repeat text that is not a whole number throws here, and the whole
                            // campaign becomes null.
                            app.setDisplayLimit(Integer.parseInt(referenceText));
                            referenceText = null;
                        } else if (parser.getName().equals("image")) {
                            assert (app != null && referenceText != null);
                            app.setImageUrl(referenceText);
                            referenceText = null;
                        } else if (parser.getName().equals("package")) {
                            assert (app != null && referenceText != null);
                            app.setPackageName(referenceText);
                            referenceText = null;
                        }
                        break;

                    case XmlPullParser.TEXT:
                        // Whitespace between tags also arrives as TEXT and overwrites this value;
                        // every handled child end tag clears it after use.
                        referenceText = parser.getText();
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure discards the partly built campaign.
            campaign = null;
        }

        return campaign;
    }

}
