/*
 * Lets the user pick a message colour from a grid of buttons and pay for it with credit points.
 * buyClick routes each click to one of two price checks, which compare 1000 or 1500 points against
 * IncomingMessageListener.funds. With enough points, a chat message naming the tier goes over the
 * current account's XMPP connection, and the chosen name plus a formatted date is saved as a
 * preference. Otherwise a dialog offers to open the points purchase screen. The colour travels
 * between these steps in the colorName field, so buyClick must set it before a send method reads
 * it.
 */
package info.selvitia.android.nawrs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import info.selvitia.R;
import info.selvitia.android.incoming.IncomingMessageListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class GoogleAdscolor extends AppCompatActivity {

	    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is fetched before any click can happen, since both send methods use it for
        // the connection and the saved preference.
        melodyService = MelodyService.getInstance();
		setContentView(R.layout.activity_creditsz);
        LinearLayout Red_a = (LinearLayout) findViewById(R.id.color_red);
        LinearLayout Blue_a = (LinearLayout) findViewById(R.id.color_blue);
        LinearLayout Green_a = (LinearLayout) findViewById(R.id.color_green);
        LinearLayout Orang_a = (LinearLayout) findViewById(R.id.color_orang);
        LinearLayout Gray_a = (LinearLayout) findViewById(R.id.color_gray);
        LinearLayout Zhr_a = (LinearLayout) findViewById(R.id.color_zhr);
        
        // Field names do not match the view IDs they are bound to (greyButton holds color_id_red,
        // for example); buyClick picks the tier and colour name by field, not by ID.
        greyButton = (Button) findViewById(R.id.color_id_red);
        deepPurpleButton = (Button) findViewById(R.id.color_id_blue);
        blueButton = (Button) findViewById(R.id.color_id_green);
        greenButton = (Button) findViewById(R.id.color_id_orang);
        purpleButton = (Button) findViewById(R.id.color_id_gray);
        pinkButton = (Button) findViewById(R.id.color_id_zhr); 
        darkRedButton = (Button) findViewById(R.id.color_id_star);
        amberButton = (Button) findViewById(R.id.color_id_x);
        starButton = (Button) findViewById(R.id.color_id_n);
        goldenButton = (Button) findViewById(R.id.color_id_wrdy);
    } 
	

    /**
     * Set by buyClick just before a price check and read when the preference value is built; it
     * keeps the last choice between clicks.
     */
    private String colorName;

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();

	}

	private void sendColorChange() {
		Date t=new Date();
		// Builds a date from the current year, the month index plus one and the day of month, then
		// formats it as MM:dd:yyyy in the US locale for the stored value.
		Date time=new Date(t.getYear(),(t.getMonth()+1),t.getDate());
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("MM:dd:yyyy",Locale.US);
		String time2 = sdf.format(time);
		// The connection belongs to MelodyService.currentAccount; when it is null the method ends
		// without sending anything or showing a toast.
		XMPPConnection xmppConnection=melodyService.getConnection(MelodyService.currentAccount);									
	    Message message = new Message( "chat.example", Message.Type.chat);     
	    if (xmppConnection!=null){ 
		message.setBody("changecolor");   
		// sendPacket after messageBodyHasBeenSet
		if (xmppConnection != null && xmppConnection.getUser() != null ) {
			// The success toast and the saved preference follow the send at once, without waiting
			// for any reply; a connection with no user gets the try-later toast instead.
			xmppConnection.sendPacket(message);
			showToast(getString(R.string.Colorchangedsuccessfully));
			// Stored as colorName, a slash and the date string, e.g. "GREY/" followed by the
			// formatted date.
			melodyService.savePreference("msgcolornew", (Object) (colorName + "/" + time2));
		} else {
			showToast(getString(R.string.Tryagainlater));
		}
	    }
	}
	/**
	 * Same steps as sendColorChange, but with the body changecolor1500, which marks the
	 * higher-priced tier.
	 */
	private void sendColorChange1500() {
		Date t=new Date();
		Date time=new Date(t.getYear(),(t.getMonth()+1),t.getDate());
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("MM:dd:yyyy",Locale.US);
		String time2 = sdf.format(time);
		XMPPConnection xmppConnection=melodyService.getConnection(MelodyService.currentAccount);									
	    Message message = new Message( "chat.example", Message.Type.chat);    
	    if (xmppConnection!=null){    
		message.setBody("changecolor1500");   
		// sendPacket after messageBodyHasBeenSet
		if (xmppConnection != null && xmppConnection.getUser() != null ) {
			xmppConnection.sendPacket(message);
			showToast(getString(R.string.Colorchangedsuccessfully));
			melodyService.savePreference("msgcolornew", (Object) (colorName + "/" +time2));
		} else {
			showToast(getString(R.string.Tryagainlater));
		}
	    }
	}

	private void confirmColorPurchase() {
		// Checks the balance against the 1000-point price; a balance of 999 shows the low-credit
		// dialog instead of sending.
		if (Integer.valueOf(IncomingMessageListener.funds).intValue() >= 1000) {
			sendColorChange();
		} else
			new AlertDialog.Builder(GoogleAdscolor.this)
					.setIcon(R.drawable.ic_send_cancel_dnd)
					.setTitle(getString(R.string.Lowcredit))
					.setMessage(
							
							getString(R.string.reditpointsPleasebuypointstocontinue))
					.setPositiveButton(getString(R.string.Buypoints), null)
					.setNegativeButton(getString(R.string.cancel_a), null)
					.setPositiveButton(getString(R.string.Buypoints),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

            	                	// Buying points starts the service activity for a result under
            	                	// request code 11; the builder keeps only this later positive
            	                	// button, because each setter replaces the earlier one.
            	                	Intent intent = new Intent(GoogleAdscolor.this, service.class);
            	                	startActivityForResult(intent, 11);										

								}
							})
					.setNegativeButton(getString(R.string.cancel_a),
							new DialogInterface.OnClickListener() {
								// Cancel only dismisses the dialog.
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).show();	
	}
	private void confirmColorPurchase1500() {
		// Same flow as confirmColorPurchase, with a 1500-point threshold that leads to
		// sendColorChange1500.
		if (Integer.valueOf(IncomingMessageListener.funds).intValue() >= 1500) {
			sendColorChange1500();
		} else
			new AlertDialog.Builder(GoogleAdscolor.this)
					.setIcon(R.drawable.ic_send_cancel_dnd)
					.setTitle(getString(R.string.Lowcredit))
					.setMessage(
							
							getString(R.string.reditpointsPleasebuypointstocontinue))
					.setPositiveButton(getString(R.string.Buypoints), null)
					.setNegativeButton(getString(R.string.cancel_a), null)
					.setPositiveButton(getString(R.string.Buypoints),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

            	                	Intent intent = new Intent(GoogleAdscolor.this, service.class);
            	                	startActivityForResult(intent, 11);
								}
							})
					.setNegativeButton(getString(R.string.cancel_a),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).show();	
	}

	
	/**
	 * Matches the clicked view by identity against each button. starButton, greyButton,
	 * blueButton, greenButton and amberButton use the 1000-point check, and the other five use the
	 * 1500-point one. A view matching none of them does nothing.
	 */
	public void buyClick(View v) {
		if (v == starButton) {
			colorName = "Star";
			confirmColorPurchase();
		}
		if ( v== greyButton) {
			colorName = "GREY";
			confirmColorPurchase();
		}
		if ( v== blueButton) {
			colorName = "BLUE";
			confirmColorPurchase();
		}
		if ( v== greenButton) {
			colorName = "GREEN";
			confirmColorPurchase();
		}
		if ( v== amberButton) {
			colorName = "Amber";
			confirmColorPurchase();
		}

		if ( v== deepPurpleButton) {
			colorName = "Deep_purple";
			confirmColorPurchase1500();
		}
		if ( v== purpleButton) {
			colorName = "PURPLE";
			confirmColorPurchase1500();
		}
		if ( v== pinkButton) {
			colorName = "Pink";
			confirmColorPurchase1500();
		}
		if ( v== goldenButton) {
			colorName = "Golden";
			confirmColorPurchase1500();
		}
		if ( v== darkRedButton) {
			colorName = "Dark_Red";
			confirmColorPurchase1500();
		}		
	}
	private Button greyButton;
	private Button blueButton;
	private Button greenButton;
	private Button amberButton;
	private Button starButton;
	private MelodyService melodyService;
	private Button deepPurpleButton;
	private Button goldenButton;
	private Button purpleButton;
	private Button pinkButton;
	private Button darkRedButton;

}
