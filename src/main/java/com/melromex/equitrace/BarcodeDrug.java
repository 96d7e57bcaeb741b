package com.melromex.equitrace;

/**
 * One candidate drug read from a scanned barcode: the product name the barcode's code maps to,
 * the lot (batch) and formatted expiry read from the barcode, and the matching drug record. One
 * barcode can match several drug records, for example one per route.
 */
public class BarcodeDrug {

    private final String name;
    private final String batch;
    private final String expiry;
    private final Drug drug;

    public BarcodeDrug(String name, String batch, String expiry, Drug drug) {
        this.name = name;
        this.batch = batch == null ? "" : batch;
        this.expiry = expiry == null ? "" : expiry;
        this.drug = drug;
    }

    /**
     * The product name for the barcode, falling back to the drug's own name when none was given.
     */
    public String getName() {
        if ((name == null || name.isEmpty()) && drug != null) {
            return drug.getDrugName();
        }
        return name == null ? "" : name;
    }

    /**
     * Lot number from the barcode (AI 10), or "" when the barcode carried none.
     */
    public String getBatch() {
        return batch;
    }

    /**
     * Expiry from the barcode (AI 17) as formatted for display, or "" when absent.
     */
    public String getExpiry() {
        return expiry;
    }

    public Drug getDrug() {
        return drug;
    }
}
