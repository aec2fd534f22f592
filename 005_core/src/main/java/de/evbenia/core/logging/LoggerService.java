package de.evbenia.core.logging;

import de.evbenia.core.services.IApplicationService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.beans.value.ChangeListener;

/**
 * Service for printing messages. In GUI mode, the user is informed otherwise
 * only on system out.
 *
 */
public class LoggerService implements IApplicationService {

  private static final DateFormat formatter = SimpleDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);

  @Override
  public void start() {
    // Runs inside Logger.logMessage's set call. Marking the message eaten here stops Logger from
    // printing it to stdout a second time.
    Logger.message.addListener((ChangeListener) (observable, oldValue, newValue) -> {
      Message msg = (Message)newValue;
      // cleared by Logger.logMessageDone()
      if (msg == null) {
        return;
      }
      // Only severity ERROR and above are printed, under a timestamp banner. Lower severities are
      // still marked eaten, so they produce no console output.
      if (msg.severity >= Message.ERROR) {
        System.out.println("------------------------------------------------------------------- " + formatter.format(new Date()) + " --------");
        Logger.printDetails(System.out, msg);
      }
      msg.eaten = true;
    });
  }

  @Override
  public void stop() {
    // nop
  }

  @Override
  public boolean isMandatory() {
    return true;
  }

}
