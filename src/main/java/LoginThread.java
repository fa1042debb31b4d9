/**
 * Preverjanje prijave v sistem
 */
class LoginThread extends Thread {

    private final Poraba app;

    LoginThread(Poraba poraba) {
        app = poraba;
    }

    /**
     * Runs the blocking login request off the user-interface thread through checkLogin.
     */
    public void run() {
        app.checkLogin();
    }

}
