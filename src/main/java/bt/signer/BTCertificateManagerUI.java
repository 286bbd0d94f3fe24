/*
 * Lets the user pick one signing certificate in a modal Swing dialog and returns it with its key
 * and chain. The certificates come from BTCertificateManager's sorted list, and each row shows
 * subject, issuer and validity. The chosen certificate is looked up again by its SHA-1 thumbprint,
 * so the result carries the private key and chain that the list rows lack.
 */
package bt.signer;

import java.awt.Component;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lets the user choose the signing certificate in a modal dialog when the config names no
 * thumbprint.
 */
public class BTCertificateManagerUI {

    /**
     * Shows the certificates offered for signing. Cancel or closing the dialog throws, and so does
     * an empty list.
     */
    public static BTSignatureCertificate selectCertificateFromUI() throws Exception {
        List<X509Certificate> certificates = BTCertificateManager.listAllCertificatesSortedForSigning();
        if (certificates.isEmpty()) {
            throw new Exception("No certificate is available for signing.");
        }

        JList<X509Certificate> list = new JList<>(certificates.toArray(new X509Certificate[0]));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Preselecting the first row means that OK without a click returns the first certificate
        // of the sorted list.
        list.setSelectedIndex(0);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> jList, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                X509Certificate cert = (X509Certificate) value;
                String text = "<html>" + cert.getSubjectX500Principal().getName()
                        + "<br>Issuer: " + cert.getIssuerX500Principal().getName()
                        + "<br>Valid: " + cert.getNotBefore() + " - " + cert.getNotAfter() + "</html>";
                // Passing the HTML text to the default renderer keeps its selection and focus
                // colours.
                return super.getListCellRendererComponent(jList, text, index, isSelected, cellHasFocus);
            }
        });
        Object[] message = {
            "Select the certificate for signing:",
            new JScrollPane(list)
        };

        int option = JOptionPane.showConfirmDialog(null, message, "Select Certificate", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        X509Certificate chosen = list.getSelectedValue();
        if (option != JOptionPane.OK_OPTION || chosen == null) {
            throw new Exception("Certificate selection canceled by the user.");
        }
        // The list holds only certificates, so the thumbprint of the DER encoding finds the store
        // entry again with its key and chain.
        return BTCertificateManager.getCertificateByThumbprint(BTCertificateManager.getSha1Hash(chosen.getEncoded()));
    }
}
