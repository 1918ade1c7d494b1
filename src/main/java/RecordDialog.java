/**
 * The best-score name dialog: state 1 while it runs.
 */
public final class RecordDialog {

    public static int state;

    private RecordDialog() {
    }
}
