/*
 * Callback that Client runs for each decoded incoming message.
 */
package com.quavotro.client.callback;

import com.quavotro.model.DataPortMessage;

public interface DataPortMessageReceived {
  void messageReceived(DataPortMessage message);
}
