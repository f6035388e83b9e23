package com.ralnolin.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 物流信息. A shipment's carrier, number and state, with its trace entries newest first.
 * Serializable because OrderStatusItem holds one.
 */
public class OrderExpressItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 物流公司 */
    private String shipper;
    /** 物流单号 */
    private String expressCode;
    /** 物流状态 */
    private String state;
    private ArrayList<TracesEntity> traces;

    public String getShipper() {
        return shipper;
    }

    public String getExpressCode() {
        return expressCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public ArrayList<TracesEntity> getTraces() {
        return traces;
    }

    /**
     * One trace: where the parcel was (station, free text that may hold phone numbers) and when
     * (createtime, epoch milliseconds).
     */
    public static class TracesEntity implements Serializable {

        private static final long serialVersionUID = 1L;

        private String station;
        private long createtime;

        public String getStation() {
            return station;
        }

        public long getCreatetime() {
            return createtime;
        }

        public void setCreatetime(long createtime) {
            this.createtime = createtime;
        }
    }
}
