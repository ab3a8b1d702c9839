/*
 * Models the device settings as a tree of plain objects that Gson turns into JSON, with each field
 * name becoming a JSON key. The copy constructors rebuild every nested part, so a copied config
 * shares no mutable object with its source, while the getters hand out the live parts for editing.
 * Besides the full-object ToString, each part can print itself as a "key": {...} fragment.
 */
package kr.co.pelvatix.mod;

import com.google.gson.GsonBuilder;

public class DeviceConfig
{
    /**
     * Gson uses these field names as keys, so renaming one changes the JSON; by default Gson also
     * leaves out fields that are null.
     */
    private int     version;
    private SubGeneral    general;
    private SubInference  inference;
    private SubSound      sound;
    private SubChannel    channel_0;
    private SubChannel    channel_1;

    public DeviceConfig()
    {
        this.version = 0;
        this.general = new SubGeneral();
        this.inference = new SubInference();
        this.sound = new SubSound();
        this.channel_0 = new SubChannel();
        this.channel_1 = new SubChannel();
    }

    /**
     * The source and all its parts must be non-null, and their string fields must be set, since
     * the nested copy constructors pass them to String.format.
     */
    public DeviceConfig(DeviceConfig data)
    {
        this.version = data.version;
        this.general = new SubGeneral(data.getGeneral());
        this.inference = new SubInference(data.getInference());
        this.sound = new SubSound(data.getSound());
        this.channel_0 = new SubChannel(data.getChannel_0());
        this.channel_1 = new SubChannel(data.getChannel_1());
    }

    public int getVersion()
    {
        return this.version;
    }

    public void setVersion(int nVersion)
    {
        this.version = nVersion;
    }

    /**
     * Returns the held object, not a copy, so changes made through it alter this config.
     */
    public SubGeneral getGeneral()
    {
        return this.general;
    }

    public SubInference getInference()
    {
        return this.inference;
    }

    public SubSound getSound()
    {
        return this.sound;
    }

    public SubChannel getChannel_0()
    {
        return this.channel_0;
    }
    public SubChannel getChannel_1()
    {
        return this.channel_1;
    }

    /**
     * Stores a copy, so later edits to data do not reach this config.
     */
    public void setChannel_0(SubChannel data)
    {
        this.channel_0 = new SubChannel(data);
    }
    public void setChannel_1(SubChannel data)
    {
        this.channel_1 = new SubChannel(data);
    }

    public String ToString()
    {
        String json = new GsonBuilder().create().toJson(this);
        return json;
    }


    public static class SubGeneral
    {
        public String   camera_mode;
        public boolean  puc_act_b;
        public boolean  trigger_act_low;
        public boolean  debug_log;
        public String   mod_viewtype;

        /**
         * camera_mode and mod_viewtype stay null here, so they are absent from the JSON until set.
         */
        public SubGeneral()
        {
            this.puc_act_b = false;
            this.trigger_act_low = false;
            this.debug_log = false;
        }

        public SubGeneral(SubGeneral data) {
            this.puc_act_b = data.puc_act_b;
            this.trigger_act_low = data.trigger_act_low;
            this.debug_log = data.debug_log;
            this.mod_viewtype = String.format(data.mod_viewtype);
            this.camera_mode = String.format(data.camera_mode);
        }

        public String ToString()
        {
            String json = new GsonBuilder().create().toJson(this);
            // Gives a fragment such as "general": {...}, not a complete JSON document; the
            // top-level ToString is the one that yields a full object.
            return "\"general\": " + json;
        }
    }

    public static class SubInference
    {
        public String detect_type;
        public int    detect_timeout;
        public int    dl_threshold;

        public SubInference()
        {

        }

        public SubInference(SubInference data) {
            this.detect_timeout = data.detect_timeout;
            this.dl_threshold = data.dl_threshold;
            this.detect_type = String.format(data.detect_type);
        }

        public String ToString()
        {
            String json = new GsonBuilder().create().toJson(this);
            return "\"inference\": " + json;
        }
    }

    public static class SubSound
    {
        public boolean      use;
        public int          sound_type1;
        public int          sound_type2;
        public int          sound_vol;

        public SubSound()
        {
            this.use = false;
            this.sound_type1 = 0;
            this.sound_type2 = 0;
            this.sound_vol = 0;
        }

        public SubSound(SubSound data) {
            this.sound_vol = data.sound_vol;
            this.use = data.use;
            this.sound_type1 = data.sound_type1;
            this.sound_type2 = data.sound_type2;
        }

        public String ToString()
        {
            String json = new GsonBuilder().create().toJson(this);
            return "\"sound\": " + json;
        }
    }

    public static class SubChannel
    {
        public boolean  use;
        public String   rotate;
        public boolean  roi_use;
        public SubSubRedZone red_zone_00;

        public SubChannel()
        {
            this.red_zone_00 = new SubSubRedZone();
        }

        public SubChannel(SubChannel data) {
            this.use = data.use;
            this.rotate = String.format(data.rotate);
            this.roi_use = data.roi_use;
            // The red zone is copied as well, so editing the copy's zone leaves the source's
            // unchanged.
            this.red_zone_00 = new SubSubRedZone(data.red_zone_00);
        }

        public String ToString(String strHeader)
        {
            String json = new GsonBuilder().create().toJson(this);
            // strHeader becomes the key; with "channel_0" the result reads "channel_0":
            // {"use":..., ...}.
            return "\"" + strHeader + "\": " + json;
        }

    }

    /**
     * Holds a zone in percent of the canvas, the form CustomView.SetRoi reads and GetRoi writes.
     */
    public static class SubSubRedZone
    {
        public int left;
        public int top;
        public int width;
        public int height;

        public SubSubRedZone() {}

        public SubSubRedZone(SubSubRedZone data) {
            this.left = data.left;
            this.top = data.top;
            this.width = data.width;
            this.height = data.height;
        }

        public SubSubRedZone(int nLeft, int nTop, int nWidth, int nHeight) {
            this.left = nLeft;
            this.top = nTop;
            this.width = nWidth;
            this.height = nHeight;
        }

        public String ToString()
        {
            String json = new GsonBuilder().create().toJson(this);
            // With left 10, top 20, width 30 and height 40 this gives "red_zone_00":
            // {"left":10,"top":20,"width":30,"height":40}.
            return "\"red_zone_00\": " + json;
        }

    }

}
