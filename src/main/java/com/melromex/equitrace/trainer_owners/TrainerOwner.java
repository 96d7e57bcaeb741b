package com.melromex.equitrace.trainer_owners;

import java.io.Serializable;

/**
 * A trainer or an owner of one horse, as stored in the trainer_owners table. Within a farm and
 * horse the creation timestamp ts identifies the record; id is the server's id, null or 0 until
 * the record has one.
 */
public class TrainerOwner implements Serializable {

    private Integer id;
    private String name;
    private String phone;
    private String addressLine1;
    private String addressLine2;
    private double percentageOwned;
    private boolean trainer;
    private long ts;

    public TrainerOwner(Integer id, String name, String phone, String addressLine1, String addressLine2,
                        double percentageOwned, boolean trainer, long ts) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.addressLine1 = addressLine1;
        this.addressLine2 = addressLine2;
        this.percentageOwned = percentageOwned;
        this.trainer = trainer;
        this.ts = ts;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    /**
     * Share of the horse owned, 0 to 100. Trainers normally hold 0.
     */
    public double getPercentageOwned() {
        return percentageOwned;
    }

    public void setPercentageOwned(double percentageOwned) {
        this.percentageOwned = percentageOwned;
    }

    public boolean isTrainer() {
        return trainer;
    }

    public void setTrainer(boolean trainer) {
        this.trainer = trainer;
    }

    /**
     * Creation time in seconds; the row key within a farm and horse.
     */
    public long getTs() {
        return ts;
    }
}
