package bt.signer;

/**
 * PDF validator placeholder; BTPDFToPDFA3ConversionTester only constructs it.
 */
public class BTPdfValidator {
}
