/*
 * Decides which license this installation runs under and publishes it to access control. start
 * loads the local license file and runs signature, location, hardware-key and due-date checks. If
 * any check fails, it falls back to a corporate license from the configured server license file,
 * or to a new express license, which may trigger a user-driven license job. Online and offline
 * installs replace the license, check it, stamp it with the running version, write it to the local
 * license file and register it. The license field is shared by all paths, and registerLicense must
 * follow each replacement so the published object and its size-warning callback match the current
 * license.
 */
package de.evbenia.license;

import de.evbenia.core.I18NKeys;
import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.license.ILicenseInfo;
import de.evbenia.core.license.LicenseErrors;
import de.evbenia.core.license.LicenseException;
import de.evbenia.core.license.RestartException;
import de.evbenia.core.logging.IToggleStateMemorizer;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.Base64Coder;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.license.persistence.LicenseMemento;
import de.evbenia.license.service.ILicenseConstants;
import de.evbenia.license.service.SecurityUtils;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.process.UserCanceledException;
import de.evbenia.persistence.soap.SoapElement;
import de.evbenia.persistence.soap.SoapService;
import de.evbenia.startup.SystemConfigManager;
import de.evbenia.startup.persistence.jobs.RequireLicenseJob;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.startup.persistence.state.StateManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

/**
 * This is the top-level class for administration of licenses. It decides if and which
 * registration steps shall be initiated and stores the result in a License instance which can be
 * fetched by other components.
 * 
 * @see License
 */
public class LicenseManager implements ILicenseConstants
{
   /**
    * Acknowledged warning levels; a warning counts as dismissed once the stored value reaches its
    * level, so a stored 90 also silences the 75 warning.
    */
   private static final int REMEMBER_75 = 75;
   private static final int REMEMBER_90 = 90;
   private static final int REMEMBER_100 = 100;
   
   /**
    * Current license, null until first assigned; each load path replaces it and registerLicense
    * then publishes it.
    */
   private License license;
   
   
   
   /**
    * Semi-synchronously starts registration process. At first the local license file is loaded
    * (if existing). If no valid license can be found the express license is used and the user
    * may be asked to activate the instance.
    * 
    * @throws RestartException Restart needed
    */
   public void start() throws RestartException
   {
      // checkVersion runs only when checkRegistration returns normally, which includes the quiet
      // return after choosing to continue with the express license.
      try
      {
         checkRegistration();
         checkVersion(Logger.VERSION);
      }
      catch(LicenseException e)
      {
         // A canceled activation produces a RestartException with a null message, so no error text
         // is passed on; every other license error carries its localized message.
         if (e.isError(LicenseErrors.CANCELED))
         {
            throw new RestartException(null,e);
         }
         else
         {
            throw new RestartException(e.getI18nMessage(),e);
         }
      }
   }
   
   /**
    * Remembers dismissed repository-size warnings in the state store under
    * expressLicense/sizeCheck rather than in a License object, so the level is independent of
    * which license is loaded.
    */
   class ToggleSizeMemorizer implements IToggleStateMemorizer
   {
      private final int level;
      
      public ToggleSizeMemorizer(int level)
      {
         this.level = level;
      }

      /**
       * Only raises the stored level: with 90 stored, dismissing the 75 warning writes nothing.
       */
      public void rememberToggleState()
      {
         int remember = getRememberSizeCheck();
           
         if (remember < level)
         {
            remember = level;                
            StateManager.getDefault().add("expressLicense", "sizeCheck", remember+"");
         }
      }

      /**
       * True while the stored level is still below this memorizer's level, meaning the warning is
       * still due.
       */
      public boolean getToggleState()
      {
         int remember = getRememberSizeCheck();
         
         if (remember < level)
         {
            return true;
         }
         else
         {
            return false;
         }
      }      
   }
   
   /**
    * Any failure to read or parse the stored level, including a missing value, gives 0, meaning no
    * size warning has been dismissed yet.
    */
   private int getRememberSizeCheck()
   {
      try
      {
         return Integer.parseInt(StateManager.getDefault().get("expressLicense", "sizeCheck"));
      }
      catch(Exception e)
      {
         return 0;
      }
   }
   
   /*
    * Stateful class for usage in the toggled showMessageWithToggle method.
    */
   class ToggleStateMemorizer implements IToggleStateMemorizer
   {
      /**
       * The license whose remember field records the dismissed due-date warning; writeLicense
       * saves the license field, so the new level reaches disk only when lic is that same object.
       */
      private final License lic;
      private final int level;
      
      public ToggleStateMemorizer(License lic, int level)
      {
         this.lic = lic;
         this.level = level;
      }
      
      public void rememberToggleState()
      {
         // Same raise-only rule as the size memorizer; a failed write leaves the raised level in
         // memory only.
         if (lic.remember < level)
         {
            lic.remember = level;
            
            try
            {
               writeLicense();
            }
            catch (IOException ex1)
            {
               // should not occur
            }
         }
      }

      public boolean getToggleState()
      {
         if (lic.remember < level)
         {
            return true;
         }
         else
         {
            return false;
         }
      }
   }   
   
   /*
    * Status check. This method controls the current status of the registration and chooses
    * the relevant next steps.
    */
   private void checkRegistration() throws LicenseException
   {
      // Keeps the local-license failure so the fallback branches can choose by its error code,
      // such as OUTDATED_90_SIZE or OUTDATED.
      LicenseException le = null;
   
      try
      {
         Resource file = InstallDirStructurePolicy.getDefault().getLocalLicenseFile();         
         
         //try to read normal license 
         try
         {
            // An IOException while loading and a null result are both reported as READ_LOCAL, so
            // either one sends control to the fallback branch.
            license = (License)LicenseMemento.getDefault().loadAndInstantiate(file.getInputStream());
         }
         catch(IOException e)
         {
            throw new LicenseException(LicenseErrors.READ_LOCAL,e);
         }
         
         if (license == null)
         {
            throw new LicenseException(LicenseErrors.READ_LOCAL);
         }

         // For a corporate license, file is pointed at the configured server license resource so
         // checkLocation compares that path with the stored location; a null resource leaves file
         // as loaded.
         if(license.isCorporateLicense())
         {      
        	String fileName = SystemConfigManager.getDefault().getServerLicenseFile();

            Resource resource = InstallDirStructurePolicy.getDefault().getProtectedResource(fileName);
            
            if (resource != null)
            {
               license.file = resource.toString();               
            }            
         }
         
         // checkLicense throws at the first failed check, so registerLicense is reached only when
         // every check passes.
         checkLicense();           
         registerLicense();        
      }
      //problem reading normal license
      catch(LicenseException e)
      {
    	 // Every LicenseException from the local path ends up here, including those thrown by
    	 // checkLicense.
    	 e.printStackTrace();
         le = e;
         
         //check server license          
         String file = SystemConfigManager.getDefault().getServerLicenseFile();
         
         // A null server file name skips the lookup and leads straight to the express fallback.
         Resource resource = (file!=null) ? InstallDirStructurePolicy.getDefault().getProtectedResource(file) : null;
         
         //try to read server license
         License newLicense = null;
         if (resource!=null)
         {
            try
            {
               // A missing server file only shows a message and leaves newLicense null, which
               // leads to the express fallback; a user cancel becomes CANCELED and any other
               // failure READ_CORPORATE, and both leave checkRegistration.
               newLicense = (License)LicenseMemento.getDefault().loadAndInstantiate(resource.getInputStream());
            }
            catch(FileNotFoundException ex)
            {
               Logger.showMessage(I18NKeys.licenseReadCorporateProblem);
            }
            catch(Exception ex)
            {
            	if(ex instanceof UserCanceledException) {
            		throw new LicenseException(LicenseErrors.CANCELED);
            	} else {
            		throw new LicenseException(LicenseErrors.READ_CORPORATE,ex);
            	}            
            }
         }
         
         if ((newLicense!=null) && (resource!=null))
         {  
            newLicense.file = resource.toString();
                        
            //check server license
            try
            {
               // checkCorporateLicense skips the hardware-key check; after it passes, the key is
               // computed for this machine from the order key and the status is set to the running
               // version before the license is saved as the local file.
               checkCorporateLicense(newLicense);

               license = newLicense;
               license.hardwareKey = getHardwareKey(license.orderKey);
               license.status = Logger.VERSION;
               
               try
               {
                  // A write failure is ignored, so the corporate license still applies for this
                  // run.
                  writeLicense();
               }
               catch(IOException ex)
               {
                  
               }
            }
            //problems, exception type depending on severity
            catch(LicenseException ex)
            {
               // If the local failure was OUTDATED_90_SIZE, a failed corporate check is ignored
               // and the license field keeps the local license loaded above; otherwise an error is
               // shown and the express license is set.
               if (le.isError(LicenseErrors.OUTDATED_90_SIZE))
               {
                  //ignore
               }
               else
               {
                  Logger.showError(this,I18NKeys.licenseCorporateInvalid,ex);
                  setExpressLicense();
               }
            }             
            
            registerLicense();
         }         
         else
         {
            // No usable corporate license: the express license replaces the current one and the
            // local license file is deleted.
            setExpressLicense();
            
            //ask for a license every 30 days or if the license is outdated
            if (check30DaysInterval() || le.isError(LicenseErrors.OUTDATED))
            {
               //let user control update process
               RequireLicenseJob.LicenseContext ctx = new RequireLicenseJob.LicenseContext(this);            
               // The job reports its outcome through ctx.ex; null means no error to handle.
               RequireLicenseJob.COMMAND.execute(ctx);
               
               if (ctx.ex!=null)
               {
                  // CANCELED propagates to start, which turns it into a restart with no message;
                  // CONTINUE_WITH_EXPRESS ends the check quietly; any other error is shown and
                  // startup continues with the license then set.
                  if (ctx.ex.isError(LicenseErrors.CANCELED))
                  {
                     throw ctx.ex;                          
                  }
                  else
            if(ctx.ex.isError(LicenseErrors.CONTINUE_WITH_EXPRESS)) {
            	return;
            }                  
            //show error and continue
                  Logger.showError(this,I18NKeys.licenseReadLocalProblem,ctx.ex);                                    
               }              
            }
         }
      }
   }
   
   private void registerLicense()
   {
      // Installed on every registered license. For retryable errors it shows the 75 or 90 warning
      // unless the stored level already covers it, and returns true. Otherwise it shows the 100
      // warning unless dismissed, and returns false. Example: stored 75 and REPOSITORY_90_SIZE
      // shows the 90 warning; REPOSITORY_75_SIZE shows nothing but still returns true.
      license.checkSizeWarning = (e) ->
      {
         int remember = getRememberSizeCheck();
         
         if (e.shallTryAgain())
         {
            if ((e.isError(LicenseErrors.REPOSITORY_75_SIZE)) & (remember < REMEMBER_75))
            {
               Logger.showMessageWithToggle(e.getI18nMessage(), new ToggleSizeMemorizer(REMEMBER_75));
            }
            else if ((e.isError(LicenseErrors.REPOSITORY_90_SIZE)) & (remember < REMEMBER_90))
            {
               Logger.showMessageWithToggle(e.getI18nMessage(), new ToggleSizeMemorizer(REMEMBER_90));
            }
            
            return true;
         }
         else
         {
            if (remember < REMEMBER_100)
                Logger.showMessageWithToggle(I18NKeys.licenseRepos100, new ToggleSizeMemorizer(REMEMBER_100));
            
            return false;
         }
      };
      
      // Publishes the license to access control; every path that assigns license calls this
      // afterwards.
      AccessControlObservables.license.set(license);
   }
   
   /**
    * Installs a license for an online activated instance.
    */
   public void requestRemoteLicense(String orderKey) throws LicenseException
   {     
      try
      {
         // The reply is either license XML or the text inside a status tag, which is expected to
         // be a numeric error code.
         String xml = retrieveLicense(orderKey);
         
         Logger.debug(this,"license retrieved");
         
         //a numeric answer is an error code
         try
         {
            // A numeric reply is used as an ordinal into LicenseErrors, so "3" selects the fourth
            // constant; an index outside the enum throws, which the outer catch turns into
            // READ_REMOTE.
            int code = Integer.parseInt(xml);
            
            // This LicenseException is not a NumberFormatException, so it skips the inner catch
            // and the outer catch rethrows it unchanged.
            throw new LicenseException(LicenseErrors.values()[code],null);
         }
         //normal processing
         catch(NumberFormatException ex)
         {       	         
	        // Any non-numeric reply is parsed as license XML; a null result is reported with the
	        // raw reply in the cause.
	        license = (License)LicenseMemento.getDefault().loadAndInstantiate(new StringReader(xml));
	
	        if (license == null)
	           throw new LicenseException(LicenseErrors.READ_REMOTE,new IOException("wrong content: "+xml));
	        
	        // Only a license that passes checkLicense and checkStatus is stamped with the running
	        // version, written and registered.
	        checkLicense();
	        license.checkStatus();
	        
	        license.status = Logger.VERSION;
	        
	        writeLicense();
	        
	        Logger.debug(this,"license successfully installed");
	        
	        registerLicense();
         }
      }
      catch(LicenseException ex)
      {
         // Keeps the specific license error; any other failure, such as parsing or writing,
         // becomes READ_REMOTE.
         throw ex;
      }
      catch(Exception ex)
      {
         throw new LicenseException(LicenseErrors.READ_REMOTE,ex);
      }
   }
   
   /**
    * Installs license from specified file.
    */
   public void installOfflineLicense(File file) throws LicenseException
   {      
      try
      {         
         // IOExceptions, including a missing file, become READ_LOCAL; LicenseExceptions from the
         // checks pass through unchanged.
         license = (License)LicenseMemento.getDefault().loadAndInstantiate(new FileInputStream(file)); 
                 
         checkLicense();
         license.checkStatus();
         
         license.status = Logger.VERSION;
         
         writeLicense();
         
         registerLicense();
      }
      catch(IOException ex)
      {
         throw new LicenseException(LicenseErrors.READ_LOCAL,ex);
      }
   }
   
   //returns license file content or error code
   private String retrieveLicense(String orderKey) throws LicenseException
   {
      // The request carries the order key, the Base64-encoded user name and this machine's
      // encrypted hardware key.
      SoapElement request = createLicenseRequest(orderKey);
      SoapElement response = null;
      
      try
      {
         // Any failure while sending is reported as NO_CONNECTION.
         response = SoapService.sendSoap(request);
      }
      catch(Exception ex)
      {
         throw new LicenseException(LicenseErrors.NO_CONNECTION,ex);
      }
      
      try
      {         
         // The value field is Base64-decoded; the auth field is used as the AES key for decrypting
         // it.
         String returnString = Base64Coder.decodeString(response.getValue("value"));
         String decPw = response.getValue("auth");
         // After AES decryption, everything after the last '>' is cut off; with no '>' at all the
         // result is the empty string.
         String licenseString = "";
         
         //fetch status code (handled as embedded soap error events)
         int pos = returnString.indexOf("<status>");
         
         // A status tag means no license was issued: pos+8 skips the eight characters of
         // "<status>" and the text runs to the next '<'. For example,
         // "<license><status>5</status>" gives "5", the format getFailTag produces.
         if (pos>=0)
         {
            Logger.debug(this,"Problem: status: "+returnString);
            int  pos2 = returnString.indexOf("<",pos+8);
            
            return returnString.substring(pos+8,pos2);
         }
         //decrypt license string               
         licenseString = SecurityUtils.decryptAES(returnString, decPw);          
         
         //strip everything after the final '>'
         return licenseString.substring(0,licenseString.lastIndexOf(">")+1);
      }
      catch(Exception ex)
      {
         // Every failure while decoding, extracting the status or decrypting is reported as
         // WRONG_SIGNATURE, including a status tag with no following '<'.
         Logger.logInternalError(this,"Error",ex);
         throw new LicenseException(LicenseErrors.WRONG_SIGNATURE,ex); // fatal error
      }
   }
   
   private void writeLicense() throws IOException
   {
      // Saves the license field, not any other License object, to the local license file.
      Resource file = InstallDirStructurePolicy.getDefault().getLocalLicenseFile();
      
      file.mkdirs();  
      
      LicenseMemento.getDefault().saveState(license,file.getOutputStream());
   }
   
   private void deleteLocalLicenseFile() throws IOException
   {
      Resource file = InstallDirStructurePolicy.getDefault().getLocalLicenseFile();
      
      file.delete(); 
   }
   
   public void writeLicenseRequestFile(File file, String orderKey) throws IOException
   {
      // The file holds the same marshalled SOAP request that retrieveLicense sends online.
      BufferedWriter out = new BufferedWriter(new FileWriter(file));      
      SoapElement element = createLicenseRequest(orderKey);
      
      String fileContent = SoapService.marshal(element);
      
      out.write(fileContent);
      out.close();
   }
   
   /**
    * Builds the status-only XML that retrieveLicense recognizes; the number sits between
    * "<status>" and the next '<'.
    */
   public static String getFailTag(int status)
   {
      return "<license>\n"+
             "  <status>"+status+"</status>\n"+
             "</license>";
   }
   
   //constructs request SOAP xml structure
   private SoapElement createLicenseRequest(String orderKey) 
   {
      SoapElement element = new SoapElement(SystemConfigManager.getDefault().getLicenseServiceUrl("http://license.vendor.example/Licenses.lic"),"RequestOrderKey");

      element.function = "getLicense";
      element.setValue("order", orderKey);
      // The user name is Base64-encoded; value is the hardware key computed by getHardwareKey from
      // the same order key.
      element.setValue("auth",Base64Coder.encodeString(System.getProperty("user.name")));
      element.setValue("value",getHardwareKey(orderKey));
      
      return element;
   }
   
   /*
    * Check version of current license, i.e. valid for this version of the server or updateable at 
    * least.
    */
   private void checkVersion(int version) throws LicenseException
   {
      // Fails when there is no license, or when the license is neither updateable nor stamped with
      // this version; an updateable license passes whatever its status.
      if ((license == null) || ((license.updateable == false) && (license.status != version)))
      {
         throw new LicenseException(LicenseErrors.WRONG_VERSION);
      }
   }
   
   /**
    * Check if the max number of repositories is ok, i.e. license is still valid.
    */
   public void checkNumberOfRepositories(int number) throws LicenseException
   {
      // Delegates to the current license, which must already be set.
      license.checkNumberOfRepositories(number);
   }
   
   /**
    * Check if remote repository access is allowed by the license.
    */
   public void checkRemoteStorageEnabled() throws LicenseException
   {
      // A license without the remote-storage flag is rejected with HTTP_ENABLED.
      if(!license.remoteStorageEnabled){
         throw new LicenseException(LicenseErrors.HTTP_ENABLED);}
   }     
   
   /*
    * Internal license status check. Steps:
    * 
    * - Signature check
    * - Location check for corporate licenses
    * - Hardware key check
    * - Due date check
    */
   private void checkLicense() throws LicenseException
   {      
      // A null license is reported as WRONG_SIGNATURE; the due-date check runs last, so its
      // warnings appear only after the other checks have passed.
      if (license == null)
      {
         throw new LicenseException(LicenseErrors.WRONG_SIGNATURE);
      }
      
      checkSignature(license);
      checkLocation(license);
      checkHardwareKey(license);
      checkOutdated(license);
   }
   
   private void checkCorporateLicense(License lic) throws LicenseException
   {
      checkSignature(lic);
      checkLocation(lic);
      checkOutdated(lic);
   }
   
   /*
    * Express is the default license state if no premium license can be found.
    */
   private void setExpressLicense()
   {
      // A fresh license named COMMUNITY; deleting the local file means the next start will not
      // load the previous license, and registering publishes the express state at once.
      license = new License();
      license.productName = ILicenseInfo.COMMUNITY;
      license.productDescription = "unregistered";
      
      try
      {
         deleteLocalLicenseFile();
      }
      catch (IOException ex)
      {
         // do not care
      }  
      
      registerLicense();
   }
   
   private void checkSignature(License lic) throws LicenseException
   {
      // The stored signature must equal either the current or the old computed signature; a null
      // license fails.
      if ((lic == null) || 
          !((lic.getSignature().equals(lic.signature)) || (lic.getOldSignature().equals(lic.signature))))
      {
         throw new LicenseException(LicenseErrors.WRONG_SIGNATURE);
      }
   }
   
   private void checkLocation(License lic) throws LicenseException
   {
      if (lic.isCorporateLicense())
      {
         // The normalized path has every "/file:" removed and must then equal location exactly; a
         // null file always fails with WRONG_LOCATION.
         String file = FileUtil.normalizePath((lic.file!=null) ? lic.file.toString() : "");
         file = file.replaceAll("/file:","");
         
         if ((lic.file == null) || !file.equals(lic.location))
         {                     
            throw new LicenseException(LicenseErrors.WRONG_LOCATION);
         }
      }
   }
   
   //Compares the decrypted hardware key of the license with the hashed hardware id of this machine.
   private void checkHardwareKey(License lic) throws LicenseException
   {
      //compare configured key with computed key
      try
      {
         // The AES key is the first 16 characters of the MD5 of the SHA-512 of the order key; the
         // decrypted hardware key must equal the SHA-512 of this machine's hardware id.
         String hashedOrderKey = SecurityUtils.SHA512(lic.orderKey);

         String decPw = SecurityUtils.MD5(hashedOrderKey).substring(0,16);
         String computedHWID = SecurityUtils.decryptAES(lic.hardwareKey,decPw);
         
         String clearHwid = SecurityUtils.getHardwareId();
         String hwid = SecurityUtils.SHA512(clearHwid);

         if (computedHWID.equals(hwid))
         {
            return;
         }         
      }
      catch(Exception ex)
      {
         // Any exception while hashing or decrypting is reported as INVALID_KEY with its cause; a
         // plain mismatch is reported as INVALID_KEY without a cause.
         throw new LicenseException(LicenseErrors.INVALID_KEY,ex);
      }
      
      throw new LicenseException(LicenseErrors.INVALID_KEY);
   }
   
   //Computes the properly encrypted hardware id.
   private String getHardwareKey(String orderKey)
   {
      // Mirrors checkHardwareKey: it derives the same key and encrypts the hashed hardware id, so
      // the result passes that check on this machine with the same order key.
      String hashedOrderKey = SecurityUtils.SHA512(orderKey);
      
      String decPw = SecurityUtils.MD5(hashedOrderKey).substring(0,16);        
      String hwid = SecurityUtils.SHA512(SecurityUtils.getHardwareId());
      
      return SecurityUtils.encryptAES(hwid,decPw);
   }
   
   /*
    * Evaluates due dates inside the passed license object.
    */
   private void checkOutdated(License lic) throws LicenseException
   {
      try
      {
         // Errors that are not retryable are rethrown; retryable ones are absorbed. Corporate
         // licenses stay silent, others show the 75 or 90 warning unless already dismissed.
         // Example: remember 75 and OUTDATED_90_SIZE shows the warning; OUTDATED_75_SIZE shows
         // nothing.
         lic.checkOutdated();
      }
      catch(LicenseException ex)
      {
         if (!ex.shallTryAgain()) throw ex;
         
         if (lic.isCorporateLicense())
         {
            //no user output, continue usage...
         }
         else
         {
            if(ex.isError(LicenseErrors.OUTDATED_75_SIZE))
            {
               if (lic.remember < REMEMBER_75)
               {
                  Logger.showMessageWithToggle(ex.getI18nMessage(), new ToggleStateMemorizer(lic, REMEMBER_75));
               }
            }
            if(ex.isError(LicenseErrors.OUTDATED_90_SIZE))
            {
               if (lic.remember < REMEMBER_90)
               {
                  Logger.showMessageWithToggle(ex.getI18nMessage(), new ToggleStateMemorizer(lic, REMEMBER_90));
               }
            }                     
         }         
      }
   }   
   
   private boolean check30DaysInterval()
   {
      // lastChecked holds epoch milliseconds of the last prompt; a value that cannot be parsed
      // leaves this at 0.
      long lastAccess = 0;
      try
      {
         lastAccess = Long.parseLong(StateManager.getDefault().get("expressLicense", "lastChecked"));
      }
      catch(Exception e)
      {
         // Only a missing value counts as first use: the current time is stored and no prompt is
         // shown. Any other parse failure leaves lastAccess at 0.
         if(StateManager.getDefault().get("expressLicense", "lastChecked") == null){
            StateManager.getDefault().add("expressLicense", "lastChecked", ""+System.currentTimeMillis());
            return false;
         }
      }
      
      // Whole days since the last prompt, truncated: 31.5 days gives 31, and exactly 30 days gives
      // 30, which does not prompt.
      int usedDays = (int) ((System.currentTimeMillis()-lastAccess)/(1000*60*60*24));
      
      // An unparsable stored value (lastAccess 0) or more than 30 days triggers a prompt and
      // resets the timestamp to now.
      if(lastAccess == 0 || usedDays>30){
         StateManager.getDefault().add("expressLicense", "lastChecked", ""+System.currentTimeMillis());
         return true;
      }
      else return false;
   }
}
