/*
 * Declares callbacks for reporting whether a terms update failed or succeeded.
 */
package com.melromex.equitrace.repro.terms;

interface TermsDBDelegate {
    public void termsDBUpdateFailed();
    public void termsDBupdateSuccessful();
}
