/*
 * Controls one account's panel. The panel shows the account's title, domain and local storage
 * path, a connect toggle, a certificate-trust marker and one of five sync status images. Button
 * actions go to the database facade and the shared ScreensController. setAccount must be called
 * after FXML loading; it registers a listener so that an update of that account redraws the panel
 * and a deletion removes it from its parent pane. The progress and error flags gate the status
 * setters: while error is set, setSyncingState and setSyncedState do nothing, and setSyncingState
 * also does nothing while progress is set.
 */
package com.gardenex.javaclient.controllers.node;

import com.gardenex.javaclient.AppLocale;
import com.gardenex.javaclient.controllers.Dialog;
import com.gardenex.javaclient.controllers.FXMLConfiguration;
import com.gardenex.javaclient.controllers.FXMLEditAccount;
import com.gardenex.javaclient.controllers.ScreensController;
import com.gardenex.javaclient.db.AccountUpdatedListener;
import com.gardenex.javaclient.db.DatabaseFacade;
import com.gardenex.javaclient.db.DatabaseFacadeImpl;
import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.javaclient.sync.InternalLoggerImpl;
import com.gardenex.javaclient.sync.filesystem.LocalFileSystemImpl;
import com.gardenex.sync.InternalLogger;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class FXMLAccountPanelNode implements Initializable
{
   private static final InternalLogger logger       = InternalLoggerImpl.getImpl();
   private final    DatabaseFacade     df       = DatabaseFacadeImpl.getInst();

   private EGardenexAccount account;
   private ResourceBundle   rb;
   /**
    * Set only by setSyncingState and cleared by every other state setter, so repeated syncing
    * calls do not redraw the images.
    */
   private boolean progress = false;
   /**
    * Cleared by setDisabledState, setDisconnectedState or setError(false); until then the synced
    * and syncing images cannot replace the error image.
    */
   private boolean error = false;

   private final ScreensController screenPage = ScreensController.getScreensController();

   @FXML AnchorPane root;
   @FXML Label title;
   @FXML Label domain;
   @FXML Label path;
   @FXML Button connection;
   @FXML Button untrasted;
   @FXML ImageView connectionImgDisc;
   @FXML ImageView connectionImgCon2;
   @FXML ImageView syncImgSync;
   @FXML ImageView syncImgUpToDate;
   @FXML ImageView syncImgNotResp;
   @FXML ImageView syncImgError;
   @FXML ImageView syncImgDisconnected;
   @FXML Pane syncImgPane;

   @FXML
   private void untrasted(ActionEvent event)
   {
      try
      {
         // The Boolean flag is unboxed, so a null value throws here and is only logged. The
         // account is saved, dropped from the sync service by id, and then the panel is redrawn to
         // show or hide the marker.
         account.setTrustInvalidCertificates( !account.getTrustInvalidCertificates() );
         df.updateAccount( account );
         screenPage.getService().removeFromSync(account.getId());
         redraw();
      }
      catch ( Exception ex )
      {
         logger.e(getClass().getSimpleName(), getClass().getName(),ex);
      }
   }

   @FXML
   private void connect( ActionEvent event )
   {
      try
      {
         // Toggles sync and saves the account; the setting screen is redrawn either way, but a
         // sync is started only when sync has just been switched on. A null flag throws on
         // unboxing and is logged.
         account.setSyncEnabled( !account.getSyncEnabled() );
         df.updateAccount( account );
         screenPage.redrawScreen("setting");
         if ( account.getSyncEnabled() )
         {
            screenPage.sync();
         }
      }
      catch ( Exception ex )
      {
         logger.e(getClass().getSimpleName(), getClass().getName(),ex);
      }
   }

   private void redrawConnectBtn()
   {
      // While sync is enabled the image named Disc is visible, otherwise the one named Con2.
      if ( account.getSyncEnabled() )
      {
         connectionImgDisc.setVisible(true);
         connectionImgCon2.setVisible(false);
      }
      else
      {
         connectionImgDisc.setVisible(false);
         connectionImgCon2.setVisible(true);
      }
   }

   private void redrawSyncState()
   {
      // An enabled account falls back to the synced image, which the error flag can block; a
      // disabled one gets the disconnected image.
      if( account.getSyncEnabled() )
      {
         setSyncedState();
      }
      else
      {
         setDisconnectedState();
      }
   }

   public void setSyncingState()
   {
      if ( !progress && !error )
      {
         progress = true;
         hideImages();
         syncImgSync.setVisible(true);
      }
   }

   public void setSyncedState()
   {
      if ( !error )
      {
         progress = false;
         hideImages();
         syncImgUpToDate.setVisible(true);
      }
   }

   public void setDisabledState()
   {
      progress = false;
      error    = false;
      hideImages();
      syncImgNotResp.setVisible(true);
   }

   public void setErrorState()
   {
      progress = false;
      error    = true;
      hideImages();
      syncImgError.setVisible(true);
   }

   public void setDisconnectedState()
   {
      progress = false;
      error    = false;
      hideImages();
      syncImgDisconnected.setVisible(true);
   }

   public void redraw()
   {
      // The comparison unboxes the trust flag, so it must not be null; setVisible is called only
      // when the current visibility differs.
      if ( untrasted.isVisible() != account.getTrustInvalidCertificates() )
      {
         untrasted.setVisible( account.getTrustInvalidCertificates() );
      }

      // Values
      title.setText( account.getName() );
      domain.setText( account.getDomain() );
      // The path is computed per account by the local file system helper.
      path.setText(LocalFileSystemImpl.getStorageDirectoryPath(account));

      // Action State
      redrawConnectBtn();
      // Runs last so the status image follows the sync flag; with error set and sync enabled, the
      // error image stays.
      redrawSyncState();
   }

   private void hideImages()
   {
      syncImgSync.setVisible(false);
      syncImgUpToDate.setVisible(false);
      syncImgNotResp.setVisible(false);
      syncImgError.setVisible(false);
      syncImgDisconnected.setVisible(false);
   }

   public void setError( boolean error )
   {
      // Only the flag changes; the images stay as they are until the next state call.
      this.error = error;
   }

   @FXML
   private void edit( ActionEvent event )
   {
      try
      {
         // Opens the editor in a new application-modal window; show does not block, so the account
         // is handed to the editor's controller just after the window appears.
         FXMLLoader myLoader = screenPage.getLoader("/fxml/EditAccount.fxml");
         myLoader.setResources(ResourceBundle.getBundle("bundle.Gardenex", AppLocale.getLocale()));
         Parent    loadScreen        = myLoader.load();
         FXMLEditAccount myScreenControler = myLoader.<FXMLEditAccount>getController();

         Stage stage = new Stage();
         stage.setTitle(rb.getString("caption.login"));
         stage.setScene(new Scene(loadScreen));
         stage.getIcons().add(new Image("/images/ic_launcher.png"));
         stage.setResizable(false);
         stage.initModality(Modality.APPLICATION_MODAL);
         stage.show();

         myScreenControler.setAccount(account);
      }
      catch (IOException ex)
      {
         logger.e(getClass().getSimpleName(), getClass().getName(),ex);
      }
   }

   @FXML
   private void decryptAll( ActionEvent event )
   {
      try
      {
         ScreensController.getScreensController().decryptWholeTree( account.getId() );
      }
      catch ( Exception ex )
      {
         logger.e(getClass().getSimpleName(), getClass().getName(),ex);
      }
   }

   @FXML
   private void delete( ActionEvent event )
   {
      try
      {
         // When this is the only account, a warning replaces the confirmation and nothing is
         // deleted.
         if ( df.getAccounts().size() > 1 )
         {
            Dialog.showConformation( ((Node) event.getSource()).getScene().getWindow(), rb.getString("confirm.deleteConnection"),
            new Dialog.ConformationCallback()
            {
               @Override
               public void onCancel() {}

               @Override
               public void onConfirm()
               {
                  try
                  {
                     // The account is deleted and the panel removed. If the deletion listener from
                     // setAccount also calls removeFromParent, the second call finds no parent and
                     // does nothing.
                     df.deleteAccount( account );
                     removeFromParent();
                  }
                  catch ( Exception ex )
                  {
                     logger.e(getClass().getSimpleName(), getClass().getName(),ex);
                  }
               }
            });
         }
         else
         {
            Dialog.showWarning( ((Node) event.getSource()).getScene().getWindow(), rb.getString("confirm.deleteLast") );
         }
      }
      catch( Exception ex )
      {
         logger.e(getClass().getSimpleName(),ex);
      }
   }

   @FXML
   private void manage(ActionEvent event)
   {
      try
      {
         // Same window setup as edit, but for the configuration screen and its controller.
         FXMLLoader myLoader = screenPage.getLoader("/fxml/Configuration.fxml");
         myLoader.setResources(ResourceBundle.getBundle("bundle.Gardenex", AppLocale.getLocale()));
         Parent    loadScreen        = myLoader.load();
         FXMLConfiguration myScreenControler = myLoader.<FXMLConfiguration>getController();

         Stage stage = new Stage();
         stage.setTitle(rb.getString("caption.configuration"));
         stage.setScene(new Scene(loadScreen));
         stage.getIcons().add(new Image("/images/ic_launcher.png"));
         stage.setResizable(false);
         stage.initModality(Modality.APPLICATION_MODAL);
         stage.show();

         myScreenControler.setAccount(account);
      }
      catch (IOException ex)
      {
         logger.e(getClass().getSimpleName(), getClass().getName(),ex);
      }
   }

   @Override
   public void initialize(URL url, ResourceBundle rb)
   {
      this.rb = rb;
      // Every panel starts on the synced image until setAccount picks the real state.
      setSyncedState();
   }

   public void setAccount( EGardenexAccount account )
   {
      this.account = account;
      // The listener swaps in the updated account object it receives before redrawing, so later
      // button actions work on the fresh copy.
      DatabaseFacadeImpl.getInst().addListener(account.getId(), new AccountUpdatedListener() {
         @Override
         public void onAccountUpdated( EGardenexAccount account)
         {
            FXMLAccountPanelNode.this.account = account;
            FXMLAccountPanelNode.this.redraw();
            FXMLAccountPanelNode.this.redrawConnectBtn();
            if ( !account.getSyncEnabled() )
            {
               setDisconnectedState();
            }
         }

         @Override
         public void onAccountDeleted()
         {
            removeFromParent();
         }
      });
      if ( !account.getSyncEnabled() )
      {
         setDisconnectedState();
      }
      redraw();
      redrawConnectBtn();
   }

   public void removeFromParent()
   {
      Pane parent = (Pane) root.getParent();
      // A null parent means the panel is already detached, so nothing is done.
      if( parent != null )
      {
         try
         {
            parent.getChildren().remove(root);
         }
         catch (Exception e) {}
      }
   }
}
