package cn.net.zalvotia.pabulumlibrary.entity;

import java.io.Serializable;

/**
 * One reading of the scale; travels to the activity as an Intent extra.
 */
public class FoodData implements Serializable {
    /**
     * The reading is a string in the current unit, while weight is always grams: "4.35" in unit 3
     * with a weight of 123.4 g.
     */
    private String data;//读数(当前单位)
    private byte unit;//单位
    private byte deviceType;//设备类型
    private double weight;//重量(克)

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public byte getUnit() {
        return unit;
    }

    public void setUnit(byte unit) {
        this.unit = unit;
    }

    public byte getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(byte deviceType) {
        this.deviceType = deviceType;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }
}
