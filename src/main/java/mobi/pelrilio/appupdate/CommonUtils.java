/*
 * Shared helpers for the update flow: they map exceptions to negative error codes and those codes
 * to messages, read the installed version, compare versions, match input against regexes, and
 * build toasts and dialogs. setExceptionFlag produces the codes that showToast later turns into
 * text from ParameterBuilder. Most helpers catch their own exceptions, log them via printLogInfo
 * and return null, false or their initial value instead of throwing. Setting parameters and locals
 * to null in finally blocks does not affect the caller's references.
 */
package mobi.pelrilio.appupdate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.Toast;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class CommonUtils {
    private static final String TAG = "mobi.pelrilio.appupdate.CommonUtils";

    /**
     * The codes are all negative, which lets AppCheckUpdate tell a returned code apart from an XML
     * body with its integer pattern.
     */
    protected static final int CLIENT_PROTOCOL_ERROR = -1;
    protected static final int IO_EXCEPTION = -2;
    protected static final int OTHER_EXCEPTION = -3;
    protected static final int UNKOWN_HOST_EXCEPTION = -4;
    protected static final int SOCKET_TIMEOUT_EXCEPTION = -5;
    protected static final int CONNECTION_TIMEOUT_EXCEPTION = -6;

    protected static final int UNAVAILABLE_NETWORK = -8;
    protected static final String DEFAULT_CHARSET = "UTF-8";


    /**
     * isShow picks either a toast or a line on standard output. Both timeouts and an unknown host
     * share ConnectionTimeoutMsg. Any other code, including CLIENT_PROTOCOL_ERROR, IO_EXCEPTION
     * and OTHER_EXCEPTION, falls to ErrorMsg.
     */
    protected static void showToast(Context context, int data, boolean isShow, AppCheckUpdate.ParameterBuilder builder) {
        if (isShow) {
            switch (data) {
                case UNAVAILABLE_NETWORK:
                    customToast(context, builder.NetworkUnavailableMsg, Toast.LENGTH_SHORT).show();
                    break;
                case CONNECTION_TIMEOUT_EXCEPTION:
                    customToast(context, builder.ConnectionTimeoutMsg, Toast.LENGTH_SHORT).show();
                    break;
                case SOCKET_TIMEOUT_EXCEPTION:
                    customToast(context, builder.ConnectionTimeoutMsg, Toast.LENGTH_SHORT).show();
                    break;
                case UNKOWN_HOST_EXCEPTION:
                    customToast(context, builder.ConnectionTimeoutMsg, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    customToast(context, builder.ErrorMsg, Toast.LENGTH_SHORT).show();
                    break;
            }
        } else {
            switch (data) {
                case UNAVAILABLE_NETWORK:
                    System.out.println(builder.NetworkUnavailableMsg);
                    break;
                case CONNECTION_TIMEOUT_EXCEPTION:
                    System.out.println(builder.ConnectionTimeoutMsg);
                    break;
                case SOCKET_TIMEOUT_EXCEPTION:
                    System.out.println(builder.ConnectionTimeoutMsg);
                    break;
                case UNKOWN_HOST_EXCEPTION:
                    System.out.println(builder.ConnectionTimeoutMsg);
                    break;
                default:
                    System.out.println(builder.ErrorMsg);
                    break;
            }
        }
    }

    /**
     * Matches the exact runtime class with equals, not instanceof, so subclasses fall to
     * OTHER_EXCEPTION. A FileNotFoundException gives -3 rather than -2, while a
     * SocketTimeoutException, though itself an IOException, gives -5.
     */
    protected static int setExceptionFlag(Exception ex) {
        try {
            int res = 0;
            if (ex.getClass().equals(ClientProtocolException.class)) {
                res = CLIENT_PROTOCOL_ERROR;
            } else if (ex.getClass().equals(IOException.class)) {
                res = IO_EXCEPTION;
            } else if (ex.getClass().equals(UnknownHostException.class)) {
                res = UNKOWN_HOST_EXCEPTION;
            } else if (ex.getClass().equals(SocketTimeoutException.class)) {
                res = SOCKET_TIMEOUT_EXCEPTION;
            } else if (ex.getClass().equals(ConnectTimeoutException.class)) {
                res = CONNECTION_TIMEOUT_EXCEPTION;
            } else {
                res = OTHER_EXCEPTION;
            }
            return res;
        } finally {
            ex = null;
        }
    }

    /**
     * Returns false when there is no active network or when the lookup throws.
     */
    protected static boolean networkIsAvaiable(Context context) {
        ConnectivityManager connManager = null;
        NetworkInfo networkInfo = null;
        boolean result = false;
        try {
            connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                result = networkInfo.isAvailable();
            }
        } catch (Exception ex) {
            printLogInfo(TAG, "networkIsAvaiable", ex.getMessage());
        } finally {
            context = null;
            connManager = null;
            networkInfo = null;
        }
        return result;
    }

    /**
     * matches() requires the whole input to fit the pattern. An invalid pattern or a null input
     * throws inside and returns false.
     */
    protected static boolean validInput(String inputData, String regStr) {
        Pattern pattern = null;
        Matcher matcher = null;
        try {
            pattern = Pattern.compile(regStr);
            matcher = pattern.matcher(inputData);
            return matcher.matches();
        } catch (Exception ex) {
            printLogInfo(TAG, "validInput", ex.getMessage());
            return false;
        } finally {
            inputData = null;
            regStr = null;
            pattern = null;
            matcher = null;
        }
    }

    /**
     * Reads versionName of this app's own package. If the lookup fails, the initial value is
     * returned.
     */
    protected static String getversionName(Context context) {
        String versionName = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception ex) {
            printLogInfo(TAG, "getversionName", ex.getMessage());
        } finally {
            context = null;
        }
        return versionName;
    }

    /**
     * 逐段比较版本号,如1.10新于1.9
     *
     * @return 小于0则current较旧,0则相同,大于0则current较新
     */
    protected static int compareVersion(String current, String remote) {
        // Splits on a literal dot and parses each part as a long, so leading zeros are ignored
        // (1.05 equals 1.5). A non-numeric part throws NumberFormatException to the caller.
        String[] currents = current.trim().split("\\.");
        String[] remotes = remote.trim().split("\\.");
        // The shorter version is padded with zeros, so 2.0 against 2.0.1 compares 0 with 1 at the
        // third part and returns -1.
        for (int i = 0; i < Math.max(currents.length, remotes.length); i++) {
            long currentPart = i < currents.length ? Long.parseLong(currents[i]) : 0;
            long remotePart = i < remotes.length ? Long.parseLong(remotes[i]) : 0;
            if (currentPart != remotePart) {
                return currentPart < remotePart ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Returns null if makeText throws; otherwise the toast sits at the bottom with no offset.
     */
    protected static Toast customToast(Context context, String msg, int duration) {
        Toast toast = null;
        try {
            toast = Toast.makeText(context, msg, duration);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
        } catch (Exception ex) {
            printLogInfo(TAG, "customToast", ex.getMessage());
        } finally {
            msg = null;
            context = null;
        }
        return toast;
    }

    /**
     * isback sets whether back can dismiss the dialog. The result is null only if building the
     * dialog throws.
     */
    protected static AlertDialog.Builder setAlertDialog(Context context, int logo, String title, String msg, boolean isback) {
        AlertDialog.Builder builder = null;
        try {
            builder = new AlertDialog.Builder(context);
            builder.setIcon(logo);
            builder.setTitle(title);
            builder.setCancelable(isback);
            builder.setMessage(msg);
        } catch (Exception ex) {
            printLogInfo(TAG, "setAlertDialog", ex.getMessage());
        } finally {
            context = null;
            title = null;
            msg = null;
        }
        return builder;
    }

    protected static String getPackageName(Context context) {
        String result = null;
        try {
            result = context.getPackageName();
        } catch (Exception ex) {
            printLogInfo(TAG, "getPackageName", ex.getMessage());
        } finally {
            context = null;
        }
        return result;
    }

    /**
     * Prints nothing if any argument is null, which includes exceptions whose getMessage() is
     * null.
     */
    protected static void printLogInfo(String className, String methodName, String info) {
        try {
            if (className != null && methodName != null && info != null) {
                System.out.println(String.format("%s:%s---->%s", className, methodName, info));
            }
        } finally {
            className = null;
            methodName = null;
            info = null;
        }
    }

    /**
     * Builds a horizontal bar starting at 0. The negative button with buttonText and
     * onClickListener is added only when isBack is true, so a non-cancellable dialog offers no
     * cancel button.
     */
    protected static ProgressDialog setProgressDialog(Context context, String title, int logo, boolean isBack, String buttonText, DialogInterface.OnClickListener onClickListener) {
        ProgressDialog pdialog = null;
        try {
            pdialog = new ProgressDialog(context);
            //设置进度条风格，风格为长进度条
            pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pdialog.setTitle(title);
            pdialog.setIcon(logo);
            // 置ProgressDialog 的进度条
            pdialog.setProgress(0);
            pdialog.setCancelable(isBack);
            if (isBack) {
                pdialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttonText, onClickListener);
            }
        } catch (Exception ex) {
            printLogInfo(TAG, "setProgressDialog", ex.getMessage());
        } finally {
            context = null;
            title = null;
        }
        return pdialog;
    }
}
