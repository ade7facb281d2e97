package com.mitenia.mobile;

public class Share extends BaseHelper {
    @Override
    public String toString() {
        return gson.toJson(this, Share.class);
    }

    /**
     * Helper to strip share Container sent from service for single and multiple sharing
     * @param jsonShareContainer Json response with share
     * @param methodNameType     Method type that helps to distinguish between
     *                           functions that return single or multiple sharing.
     * @return jsonShare
     */
    protected static String stripContainer(String jsonShareContainer,
                                           int methodNameType) throws Exception {

        String jsonShare;
        int count = 0;
        try {
            // method types 256 and 258 return a list of share containers
            if ((methodNameType != 256) &&
                    (methodNameType != 258)) {

                ShareContainer sc = gson.fromJson(jsonShareContainer, ShareContainer.class);
                // A null result gives an empty string instead of failing.
                jsonShare = (sc != null) ? gson.toJson(sc.share, Share.class) : "";
                saveToLog("%s %s %s:%s %s", "I", "AylaShare", "share", jsonShare, "stripContainer");
            } else {
                ShareContainer[] shareContainers =
                        gson.fromJson(jsonShareContainer, ShareContainer[].class);

                // A null array also gives an empty string, and the logged count stays 0.
                if (shareContainers != null) {
                    count = shareContainers.length;
                    Share[] sharesList = new Share[shareContainers.length];

                    int i = 0;
                    for (ShareContainer shareContainer : shareContainers) {
                        // Input order is kept; a container whose share is null leaves a null
                        // entry.
                        sharesList[i++] = shareContainer.share;
                    }
                    jsonShare = gson.toJson(sharesList, Share[].class);
                } else
                    jsonShare = "";
                saveToLog("%s %s %s:%s %s", "I", "AylaShare", "count", count, "stripContainer");
            }
        } catch (Exception e) {
            // Logs the raw input before rethrowing, so callers still get the original exception.
            saveToLog("%s %s %s:%s %s", "E", "AylaShare", "jsonShareContainer", jsonShareContainer,
                    "stripContainer");
            e.printStackTrace();
            throw e;
        }
        return jsonShare;
    }
}
