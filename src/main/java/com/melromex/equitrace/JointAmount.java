/*
 * Holds a joint's display name, key, color and amount. Only the amount can change after
 * construction; the rest are set once in the constructor.
 */
package com.melromex.equitrace;

public class JointAmount
{
    private String jointName;
    private Float amount;
    private Integer color;

    private String key;

    public JointAmount(String jointName, String key, Float amount, Integer color)
    {
        this.jointName = jointName;
        this.amount = amount;
        this.key = key;
        this.color = color;
    }

    public String getKey() {
        return key;
    }

    public void setAmount(Float amount) {
        this.amount = amount;
    }

    public Float getAmount() {
        return amount;
    }

    public Integer getColor() {
        return color;
    }

    public String getJointName() {
        return jointName;
    }
}
