/*
 * Mutable holder pairing a filter item with a channel id and playlist id, each exposed as a public
 * field with a getter and setter.
 */
package com.jallevex.apptray.dev.model.app_configuration;

public class VideoPlaylist {

    public String getChannelID() {
        return channelID;
    }

    public String getFilterItem() {
        return filterItem;
    }

    public String getPlaylistID() {
        return playlistID;
    }

    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }

    public void setFilterItem(String filterItem) {
        this.filterItem = filterItem;
    }

    public void setPlaylistID(String playlistID) {
        this.playlistID = playlistID;
    }

    public String filterItem;
    public String channelID;
    public String playlistID;

    /**
     * Prints all three fields in a fixed bracketed form; null fields appear as the text null
     * through string concatenation.
     */
    @Override
    public String toString(){
        return "[VideoPlaylist: Filter: "+filterItem+", ChannelID: "+channelID+", PlaylistID: "+playlistID+"]";
    }
}
