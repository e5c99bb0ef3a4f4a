/*
 * Shows one message under the app name with a back header action. When action text is given, it
 * also shows a primary button that runs the supplied Runnable. The session uses this screen for
 * the location-permission and signed-out prompts.
 */
package cloud.ixvoro.mobile.car;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Template;

import cloud.ixvoro.mobile.R;

/** A message screen with an optional action button. */
final class NoticeScreen extends Screen {

  private final String text;
  private final String action;
  private final Runnable onAction;

  NoticeScreen(CarContext context, String text, String action, Runnable onAction) {
    super(context);
    this.text = text;
    this.action = action;
    this.onAction = onAction;
  }

  @NonNull
  @Override
  public Template onGetTemplate() {
    MessageTemplate.Builder builder = new MessageTemplate.Builder(text)
        .setTitle(getCarContext().getString(R.string.app_name))
        .setHeaderAction(Action.BACK)
        .setIcon(Guidance.icon(getCarContext(), R.drawable.car_place, true));
    // With a null action only the message and back action are shown, and onAction is never read.
    if (action != null) {
      builder.addAction(new Action.Builder()
          .setTitle(action)
          .setFlags(Action.FLAG_PRIMARY)
          .setOnClickListener(onAction::run)
          .build());
    }
    return builder.build();
  }
}
