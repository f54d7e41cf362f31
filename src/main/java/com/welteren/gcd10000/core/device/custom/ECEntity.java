/*
 * Serializable value holders that carry one request, or one recorded media packet, between the UI
 * and the camera player. Record wraps a raw packet with its size and video flag and later gets the
 * output file path. Player and Playback collect the arguments for live view, PTZ and playback
 * commands through setter-style methods, and each method fills only the fields that its command
 * uses. Fields a method does not touch keep what they held before, so a reused instance can carry
 * values from an earlier command, and fields that were never set stay null.
 */
package com.welteren.gcd10000.core.device.custom;

import java.io.Serializable;

/**
 * 硬件事件实体
 *
 */
public class ECEntity implements Serializable {
    private static final long serialVersionUID = -6186907361631638213L;

    /**
     * One media packet for recording. ECPlayer starts a new recording only for a record whose
     * iAVflag is 1, and it reads width and height from that record to size the MP4 track.
     */
    public static class Record implements Serializable {
        private static final long serialVersionUID = 6704417130654984796L;
        private int iAVflag;
        private int width, height;
        private byte[] data;
        /**
         * Count of valid bytes in data. It is passed on in place of data.length, so the array may
         * be larger than the payload.
         */
        private int dataSize;
        /**
         * Null until ECPlayer.recordStart assigns the generated file name, and only on the record
         * that starts a recording.
         */
        private String path;

        public Record(int iAVflag, int width, int height, byte[] data, int dataSize) {
            this.iAVflag = iAVflag;
            this.width = width;
            this.height = height;
            this.data = data;
            this.dataSize = dataSize;
        }

        /**
         * Leaves iAVflag, width and height at 0, so a record built this way can be packed into a
         * running recording but cannot start one.
         */
        public Record(byte[] data, int dataSize) {
            this.data = data;
            this.dataSize = dataSize;
        }

        public int getiAVflag() {
            return iAVflag;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public byte[] getData() {
            return data;
        }

        public int getDataSize() {
            return dataSize;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    /**
     * Arguments for a live view or PTZ request, which ECPlayer.player reads according to the event
     * code.
     */
    public static class Player implements Serializable {
        private static final long serialVersionUID = 6209469069571771467L;
        private String channel;
        private String quality;

        private String id;
        private String cmd;// 点间巡航、预置点设置
        private String cruiseId;// 点间巡航
        private String presetId;// 点间巡航
        private String speed;// 点间巡航
        private String lasttime;// 点间巡航
        private String action;

        public void setChannel(String channel) {
            this.channel = channel;
        }

        /**
         * The channel is kept as a string. For the quality-setting codes ECPlayer parses it as an
         * integer, so in that case it must hold a decimal number.
         */
        public void setData(String channel, String quality) {
            this.channel = channel;
            this.quality = quality;
        }

        public void ptzCap(String channel) {
            this.channel = channel;
        }

        /**
         * Unlike the other PTZ setters, this one leaves id unset and uses cruiseId and presetId
         * instead.
         */
        public void ptzCruise(String channel, String cmd, String cruiseId, String presetId, String speed,
                String lasttime) {
            this.channel = channel;
            this.cmd = cmd;
            this.cruiseId = cruiseId;
            this.presetId = presetId;
            this.speed = speed;
            this.lasttime = lasttime;
        }

        /**
         * ptzPreset and ptzTrack fill exactly the same fields, so only the event code chosen by
         * the caller tells them apart.
         */
        public void ptzPreset(String channel, String cmd, String id) {
            this.channel = channel;
            this.cmd = cmd;
            this.id = id;
        }

        public void ptzTrack(String channel, String cmd, String id) {
            this.channel = channel;
            this.cmd = cmd;
            this.id = id;
        }

        public void ptzNormal(String channel, String cmd, String speed, String lasttime) {
            this.channel = channel;
            this.cmd = cmd;
            this.speed = speed;
            this.lasttime = lasttime;
        }

        /**
         * Sets the same fields as ptzNormal plus action, which only the ptzControl request reads.
         */
        public void ptzControl(String channel, String cmd, String speed, String lasttime, String action) {
            this.channel = channel;
            this.cmd = cmd;
            this.speed = speed;
            this.lasttime = lasttime;
            this.action = action;
        }

        public String getChannel() {
            return channel;
        }

        public String getQuality() {
            return quality;
        }

        public String getId() {
            return id;
        }

        public String getCmd() {
            return cmd;
        }

        public String getCruiseId() {
            return cruiseId;
        }

        public String getPresetId() {
            return presetId;
        }

        public String getSpeed() {
            return speed;
        }

        public String getLasttime() {
            return lasttime;
        }

        public String getAction() {
            return action;
        }
    }

    /**
     * Arguments for record queries and playback control, which ECPlayer.playback reads.
     */
    public static class Playback implements Serializable {
        private static final long serialVersionUID = -3359337453006379982L;
        private String channel;
        /**
         * Numeric channel used by start and close. It is separate from the string channel that the
         * record queries and start send.
         */
        private Integer ichannel;
        private String recordType;
        // 回放月录像或全天录像
        private String year, month, day;
        // 开始、关闭回放
        private String startTime, endTime;
        // 设置、获取回放进度
        private String time;
        // 暂停、继续回放
        private Boolean pause;
        // 设置播放速度
        private String speed;

        public void setMonth(String channel, String recordType, String year, String month) {
            this.channel = channel;
            this.recordType = recordType;
            this.year = year;
            this.month = month;
        }

        public void setDay(String channel, String recordType, String year, String month, String day) {
            this.channel = channel;
            this.recordType = recordType;
            this.year = year;
            this.month = month;
            this.day = day;
        }

        public void start(String channel, Integer ichannel, String recordType, String startTime, String endTime) {
            this.channel = channel;
            this.ichannel = ichannel;
            this.recordType = recordType;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        /**
         * Sets only ichannel, the one value the close request sends besides the device identifier.
         */
        public void close(Integer channel) {
            this.ichannel = channel;
        }

        public void seek(String time) {
            this.time = time;
        }

        public void pause(Boolean pause) {
            this.pause = pause;
        }

        public void speed(String speed) {
            this.speed = speed;
        }

        public String getChannel() {
            return channel;
        }

        public Integer getIchannel() {
            return ichannel;
        }

        public String getRecordType() {
            return recordType;
        }

        public String getYear() {
            return year;
        }

        public String getMonth() {
            return month;
        }

        public String getDay() {
            return day;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getTime() {
            return time;
        }

        public Boolean getPause() {
            return pause;
        }

        public String getSpeed() {
            return speed;
        }
    }
}
