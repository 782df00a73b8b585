// Stand-in for the platform's listener of main org changes
package kd.bos.form.field.events;

public interface MainOrgChangeListener {

    void afterChangeMainOrg(AfterChangeMainOrgEventArgs e);
}
