/*
 * Receives the result code and entered text that InputForm reports on confirm.
 */
package app.skin;

public interface InputCallback {
   void onResult(int type, String text);
}
