/*
 * Backs an account form. setAccount fills the title, domain, login and password fields from an
 * existing account, and savePrefs reads them back. savePrefs marks each failing field with a red
 * border and a localized tooltip, and returns the account only when every check passes and the
 * database reports no account with the same domain and login. initialize must run before
 * savePrefs, because savePrefs uses the resource bundle and database facade that initialize
 * stores. A null result means nothing was accepted.
 */
package com.gardenex.javaclient.controllers.node;

import com.gardenex.javaclient.db.DatabaseFacade;
import com.gardenex.javaclient.db.DatabaseFacadeImpl;
import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.javaclient.sync.InternalLoggerImpl;
import com.gardenex.sync.InternalLogger;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

public class FXMLAccountNode implements Initializable
{
   private static final InternalLogger logger  = InternalLoggerImpl.getImpl();

   private final String DOMAIN_PATTERN = "(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";
   /**
    * Allows 1 to 255 characters drawn from lowercase letters, digits and the listed symbols, so
    * "Admin" fails on its uppercase letter; inside the brackets "+-/" forms a range, so every
    * character from '+' to '/', such as ',', is also accepted.
    */
   private final String LOGIN_PATTERN  = "^[a-z0-9!#$%&'*+-/=?^_`.{|}~@]{1,255}$";

   private ResourceBundle rb;
   /**
    * Null until setAccount supplies an account; savePrefs then creates one on first use and keeps
    * returning that same object on later saves.
    */
   private EGardenexAccount account;
   private DatabaseFacade dbf;

   @FXML private TextField title;
   @FXML private TextField domain;
   @FXML private PasswordField password;
   @FXML private TextField login;

   public EGardenexAccount savePrefs()
   {
      if ( account == null )
      {
         account = new EGardenexAccount();
      }

      // Read input
      String ttl = title.getText();
      String psw = password.getText();
      String dmn = domain.getText();
      String lgn = login.getText();

      // Validate
      boolean ttlMatch = !ttl.isEmpty();
      if ( !ttlMatch )
      {
         title.setStyle( "-fx-border-color: red;" );
         title.setTooltip( new Tooltip( rb.getString( "config.title.invalid" ) ) );
      }
      else
      {
         // Each field's style and tooltip are reset when it passes, so a mark left by an earlier
         // failed save is cleared.
         title.setStyle( "-fx-border-color: transparent;" );
         title.setTooltip( null );
      }

      // The domain is only checked for being 1 to 255 characters long; its content is not matched
      // against any pattern here.
      boolean dmnMatch = dmn.length() <= 255 && !dmn.isEmpty();
      if ( !dmnMatch )
      {
         domain.setStyle( "-fx-border-color: red;" );
         domain.setTooltip( new Tooltip( rb.getString( "config.domain.invalid" ) ) );
      }
      else
      {
         domain.setStyle( "-fx-border-color: transparent;" );
         domain.setTooltip( null );
      }

      // String.matches needs the whole text to match, so an empty login fails because the pattern
      // requires at least one character.
      boolean lgnMatch = lgn.matches( LOGIN_PATTERN );
      if ( !lgnMatch )
      {
         login.setStyle( "-fx-border-color: red;" );
         login.setTooltip( new Tooltip( rb.getString( "config.login.invalid" ) ) );
      }
      else
      {
         login.setStyle( "-fx-border-color: transparent;" );
         login.setTooltip( null );
      }

      // All fields are valid
      if ( dmnMatch && lgnMatch && ttlMatch )
      {
         try
         {
            // Domain and login are set before the duplicate check so accountExists can compare
            // them; on an edited account, these fields keep the new values even when null is then
            // returned.
            account.setDomain( dmn );
            account.setLogin( lgn );

            if ( dbf.accountExists( account ) )
            {
               domain.setStyle( "-fx-border-color: red;" );
               login.setStyle( "-fx-border-color: red;" );
               login.setTooltip( new Tooltip( rb.getString( "config.exists" ) ) );
               domain.setTooltip( new Tooltip( rb.getString( "config.exists" ) ) );
               return null;
            }

            // Assign
            account.setName(ttl);
            // Sync defaults to on and certificate trust to off only where no value is set yet, so
            // an edited account keeps its own settings.
            if ( account.getSyncEnabled() == null )
            {
               account.setSyncEnabled( Boolean.TRUE );
            }
            if ( account.getTrustInvalidCertificates() == null )
            {
               account.setTrustInvalidCertificates( Boolean.FALSE );
            }
            account.setPassword(psw);
         }
         catch( Exception ex )
         {
            // The duplicate check could not be made, so the account is not taken.
            logger.e(getClass().getSimpleName(),ex);
            return null;
         }

         return account;
      }
      return null;
   }

   /**
    * Field texts are set only for a non-null account; with null, the fields keep their current
    * text and savePrefs builds a new account from it.
    */
   public void setAccount( EGardenexAccount account )
   {
      this.account = account;
      if ( account != null )
      {
         title.setText( account.getName() );
         domain.setText( account.getDomain() );
         password.setText( account.getPassword() );
         login.setText( account.getLogin() );
      }
   }

   /**
    * Initializes the controller class.
    */
   @Override
   public void initialize(URL url, ResourceBundle rb)
   {
      // Kept for the tooltip texts that savePrefs looks up.
      this.rb = rb;
      this.dbf = DatabaseFacadeImpl.getInst();
   }
}
