/*
 * Runs the duel lobby screen, driven by a websocket client whose callbacks arrive in the inner
 * DuelsWebSocketActions class. onCreateView builds the views and the client, onResume opens the
 * socket, and onPause and onStop close it. Each callback updates the loader overlay, the create
 * and cancel buttons, the duel list, or a dialog. The static progressDialog is shared by the
 * waiting, join-request and error dialogs: each new one replaces the reference, and
 * dismissProgress closes whichever is current. goToDuel swaps this screen for the game screen and
 * stores the transaction id in preferences.
 */
package com.renlano.words.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlano.words.Duel;
import com.renlano.words.Functions;
import com.renlano.words.R;
import com.renlano.words.Theming;
import com.renlano.words.activities.GeneralActivity;
import com.renlano.words.adapters.DuelsAdapter;
import com.renlano.words.dialogs.CreateDuelDialog;
import com.renlano.words.dialogs.CustomAlertDialogBuilder;
import com.renlano.words.ws.WebSocketActions;
import com.renlano.words.ws.WebSocketActionsObject;
import com.renlano.words.ws.WebSocketClient;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class DuelsFragment extends Fragment implements View.OnClickListener {
    /**
     * Taken from the activity in onCreateView and used only by goToDuel to replace this screen
     * with the game screen.
     */
    private FragmentManager fragmentManager;
    private final String TAG="DEBUG";
    private ListView lvDuelsList;
    private TextView tvLoader, tvDuelsTitle;
    private RelativeLayout rlLoader;
    private Button bReconnect, bCreateDuel, bCancelDuel;
    private Context context;
    /**
     * Id of the duel this player created, set in createDuelSuccess; it stays 0 until then and is
     * passed to DuelsAdapter on every list reload.
     */
    private int duel_id;
    /**
     * Static, so it outlives any one fragment instance. Each dialog that waits for a server answer
     * overwrites it, and dismissProgress closes only the latest one assigned.
     */
    public static Dialog progressDialog;
    /**
     * Created anew on each onCreateView; every server request from this screen and from
     * CreateDuelDialog goes through this one client.
     */
    private WebSocketClient webSocketClient;

    /**
     * Инициализация интерфейса и обработчика веб-сокета
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_duels, null);

        // Logs a screen view each time the view is built, including after recreation.
        Tracker tracker = Functions.getTracker(getActivity());
        tracker.setScreenName("Дуэли");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The application context stays valid while the app runs, so callbacks that arrive after
        // the fragment has detached can still read string resources before calling loader.
        context = getActivity().getApplicationContext();

        //Диалоговое окно с прогресс-баром
        CustomAlertDialogBuilder builder=new CustomAlertDialogBuilder(getActivity(), R.string.please_wait, R.string.connect_to_server);
        builder.showLoader(true);
        // Assigned to the shared progressDialog, so dismissProgress can close it until another
        // dialog replaces the reference.
        progressDialog = builder.create();

        lvDuelsList = (ListView) v.findViewById(R.id.lvDuelsList);
        tvLoader = (TextView) v.findViewById(R.id.tvLoader);
        tvDuelsTitle = (TextView)v.findViewById(R.id.tvDuelsTitle);
        rlLoader = (RelativeLayout) v.findViewById(R.id.rlLoader);
        bReconnect = (Button) v.findViewById(R.id.bReconnect);
        bCreateDuel = (Button) v.findViewById(R.id.bCreateDuel);
        bCancelDuel = (Button) v.findViewById(R.id.bCancelDuel);
        Theming.setTextViewStyle(new TextView[]{tvLoader, tvDuelsTitle}, context);
        bCreateDuel.setOnClickListener(this);
        bCancelDuel.setOnClickListener(this);
        bReconnect.setOnClickListener(this);

        // The callback object is an inner class, so server events act directly on this fragment's
        // views and fields.
        webSocketClient = new WebSocketClient(new DuelsWebSocketActions());

        fragmentManager = getActivity().getSupportFragmentManager();

        Log.d(TAG, "onCreateView");
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The socket opens on every resume and is stopped in both onPause and onStop, so it only
        // runs while the screen is in the foreground.
        webSocketClient.startSocketClient();
    }
    /**
     * Останавливаем вебсокет
     */
    @Override
    public void onPause() {
        Log.v(TAG, "onPause");
        webSocketClient.stopSocketClient();
        super.onPause();
    }

    /**
     * Останавливаем вебсокет
     */
    @Override
    public void onStop() {
        Log.v(TAG, "onStop");
        webSocketClient.stopSocketClient();
        super.onStop();
    }

    /**
     * Обработчики кнопок в блоке заголовка окна
     */
    @Override
    public void onClick(View v) {
        // Reconnect reopens the socket after any error state that showed the button. Create hands
        // the same client to the dialog, so the new duel's result comes back through
        // createDuelSuccess or createDuelError. Cancel asks the server to drop the own duel, and
        // the buttons are swapped back only in cancelDuelSuccess.
        switch (v.getId()) {
            case R.id.bReconnect:
                webSocketClient.startSocketClient();
                break;
            case R.id.bCreateDuel:
                CreateDuelDialog createDuelDialog=new CreateDuelDialog();
                createDuelDialog.setWebSocketClient(webSocketClient);
                createDuelDialog.show(getActivity().getSupportFragmentManager(),null);
                break;
            case R.id.bCancelDuel:
                webSocketClient.cancel();
                break;
        }
    }

    /**
     * Отображение загрузки
     * @param message
     * @param enableButton
     */
    private void loader(Integer message, boolean enableButton){
        // Shows the overlay with a message and hides the list, or hides the overlay and shows the
        // list when the message is null; enableButton shows or hides the reconnect button. The
        // isAdded check makes a callback that arrives while the fragment is detached change
        // nothing, since its views may no longer be on screen.
        Log.d(TAG, "Added: "+isAdded());
        if (isAdded()) {
            if (message != null) {
                tvLoader.setText(message);
                rlLoader.setVisibility(View.VISIBLE);
                lvDuelsList.setVisibility(View.GONE);
            } else {
                rlLoader.setVisibility(View.GONE);
                lvDuelsList.setVisibility(View.VISIBLE);
            }
            if (enableButton) {
                bReconnect.setVisibility(View.VISIBLE);
            } else {
                bReconnect.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Same behaviour as the Integer overload, for text built at run time, such as a resource
     * string with the server's error message appended.
     */
    private void loader(String message, boolean enableButton){
        Log.d(TAG, "Added: "+isAdded());
        if (isAdded()) {
            if (message != null) {
                tvLoader.setText(message);
                rlLoader.setVisibility(View.VISIBLE);
                lvDuelsList.setVisibility(View.GONE);
            } else {
                rlLoader.setVisibility(View.GONE);
                lvDuelsList.setVisibility(View.VISIBLE);
            }
            if (enableButton) {
                bReconnect.setVisibility(View.VISIBLE);
            } else {
                bReconnect.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The only one-argument overload, so loader(null) resolves here: it shows the list and hides
     * the reconnect button.
     */
    private void loader(Integer message){
        loader(message, false);
    }

    /**
     * Закрываем диалоговое окно с лоадером
     */
    private void dismissProgress(){
        // Guards against a dialog that was never created or is already closed, so the success
        // callbacks can call this whether or not a dialog is open.
        if (progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Обработчик веб-сокета
     */
    private class DuelsWebSocketActions extends WebSocketActionsObject implements WebSocketActions {

        /**
         * Подсоединение к серверу запущено
         */
        @Override
        public void connectBefore(){
            // Each "before" callback replaces the list with a status message and hides reconnect;
            // the error callbacks pass true so the user can retry.
            loader(R.string.ws_connect_to_server);
        }

        /**
         * Успешное подключение к серверу
         */
        @Override
        public void connectSuccess(){
            loader(null);
        }

        /**
         * Ошибка подключения к серверу
         * @param errorMessage
         */
        @Override
        public void connectError(String errorMessage) {
            // The server's error text is appended directly after the localized prefix.
            loader(context.getResources().getString(R.string.ws_error_connection)+errorMessage, true);
        }

        /**
         * Закрытие подключения к серверу
         */
        @Override
        public void connectClosed() {
            loader(R.string.ws_disconnected, true);
        }

        /**
         * Авторизация запущена
         */
        @Override
        public void authBefore() {
            loader(R.string.ws_auth);
        }

        /**
         * Успешная авторизация. Получение списка дуэлей
         */
        @Override
        public void authSuccess() {
            // Fetching the list only after authorization means duelsBefore and duelsSuccess follow
            // this; the create button is enabled here, so creating a duel requires a signed-in
            // connection.
            loader(null);
            webSocketClient.getDuels();
            bCreateDuel.setEnabled(true);
        }

        /**
         * Ошибка авторизации
         * @param errorMessage
         */
        @Override
        public void authError(String errorMessage) {
            loader(context.getResources().getString(R.string.ws_auth_error)+errorMessage, true);
        }

        /**
         * Загрузка списка дуэлей запущена
         */
        @Override
        public void duelsBefore() {
            loader(R.string.ws_duels_load_before);
        }

        /**
         * Список дуэлей успешно загружен
         * @param duels
         * @param gameDuel
         */
        @Override
        public void duelsSuccess(final Duel[] duels, final Duel gameDuel) {
            // An empty array shows the no-duels message in place of the list; the gameDuel check
            // below runs in either case.
            if (duels.length>0) {
                loader(null);
                // A new adapter is built on every load, receiving duel_id, the id stored on
                // creation.
                DuelsAdapter adapter = new DuelsAdapter(context, duels, duel_id);
                lvDuelsList.setAdapter(adapter);
                lvDuelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The balance comes from preferences with 0 as the default. Example: bet
                        // 50 and balls 30 shows the no-money dialog with both numbers; bet 0
                        // always goes on to join, even with 0 balls.
                        int balls=GeneralActivity.preferences.getInt("balls", 0);
                        int bet = ((Duel)lvDuelsList.getItemAtPosition(i)).getBet();
                        if (bet>0 && balls < bet) {
                            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity(), R.string.ws_no_money, getActivity().getResources().getString(R.string.ws_no_money_description, bet, balls));
                            builder.setCancelable(true);
                            builder.setPositiveButton(R.string.ws_close_btn, null);
                            Dialog noMoneysDialog=builder.create();
                            noMoneysDialog.show();
                        } else {
                            // The waiting dialog cannot be cancelled by back or outside touch; its
                            // only exit is the cancel button or a server reply. It is stored in
                            // progressDialog so acceptWaitDuelSuccess, rejectWaitDuelSuccess,
                            // cancelWaitSuccess or waitJoinDuelError can close it.
                            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity(), R.string.loading_, R.string.ws_wait_accept);
                            builder.setCancelable(false);
                            builder.showLoader(true);
                            builder.setNeutralButton(R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    webSocketClient.cancelWaitDuel();
                                }
                            });
                            progressDialog = builder.create();
                            // The dialog is shown before the join request is sent, so a fast reply
                            // still finds it in progressDialog.
                            progressDialog.show();
                            webSocketClient.waitJoinDuel((Duel) lvDuelsList.getItemAtPosition(i));
                        }
                    }
                });
            } else {
                loader(R.string.ws_no_duels);
            }
            // A non-null gameDuel is a duel the player is already in. Continue opens it,
            // capitulate tells the server, and cancelling the dialog leaves the lobby. This dialog
            // is not stored in progressDialog, so dismissProgress never closes it.
            if (gameDuel!=null){
                CustomAlertDialogBuilder builder=new CustomAlertDialogBuilder(getActivity(), R.string.ws_has_duel, R.string.ws_has_duel_description);
                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        getActivity().onBackPressed();
                    }
                });
                builder.setPositiveButton(R.string.ws_continue_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToDuel(gameDuel);
                    }
                });
                builder.setNegativeButton(R.string.ws_capitulation, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        webSocketClient.capitulate();
                    }
                });
                Dialog hasDuelDialog=builder.create();
                hasDuelDialog.show();
            }
        }

        /**
         * Ошибка получения списка дуэлей
         * @param errorMessage
         */
        @Override
        public void duelsError(String errorMessage) {
            loader(context.getResources().getString(R.string.ws_duels_load_error)+errorMessage, true);
        }

        /**
         * Непредвиденные ошибки
         * @param errorMessage
         */
        @Override
        public void unknownError(String errorMessage) {
            loader(context.getResources().getString(R.string.ws_error)+errorMessage, true);
        }

        /**
         * Создание дуэли запущено
         */
        @Override
        public void createDuelBefore() {
            loader(null);
        }

        /**
         * Дуэль успешно создана
         * @param id
         */
        @Override
        public void createDuelSuccess(int id) {
            // The id is stored before the reload so the adapter built in duelsSuccess receives it.
            // The buttons swap so that only cancel is offered while the own duel is open.
            duel_id =id;
            loader(null);
            bCreateDuel.setVisibility(View.GONE);
            bCancelDuel.setVisibility(View.VISIBLE);
            webSocketClient.getDuels();
        }

        /**
         * Дуэль не смогла быть создана на сервере
         * @param errorMessage
         */
        @Override
        public void createDuelError(String errorMessage) {
            loader(context.getResources().getString(R.string.ws_duel_create_error)+errorMessage, true);
        }

        @Override
        public void waitJoinDuelError(String error_message){
            // Closes the waiting dialog first, then reuses the shared reference for the error so a
            // later dismissProgress closes it too.
            dismissProgress();
            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity(), R.string.ws_duel_join_error, error_message);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.close_btn, null);
            progressDialog = builder.create();
            progressDialog.show();
        }

        @Override
        public void requestJoinDuelSuccess(final Duel duel, String player_login){
            Functions.playSound(R.raw.add_word);
            CustomAlertDialogBuilder builder=new CustomAlertDialogBuilder(getActivity(), getActivity().getResources().getString(R.string.ws_duel_request, player_login), R.string.ws_are_you_ready);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.no, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    webSocketClient.rejectDuel(duel);
                }
            });
            builder.setPositiveButton(R.string.yes, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    webSocketClient.acceptDuel(duel);
                }
            });
            progressDialog = builder.create();
            progressDialog.show();
        }

        @Override
        public void acceptRequestDuelSuccess(){
            dismissProgress();
        }

        @Override
        public void rejectRequestDuelSuccess(){
            dismissProgress();
        }

        @Override
        public void acceptWaitDuelSuccess(){
            dismissProgress();
        }

        @Override
        public void rejectWaitDuelSuccess(){
            dismissProgress();
        }

        @Override
        public void goToDuel(Duel duel){
            //Создаем и передаем параметры дуэли
            Bundle bundle=new Bundle();
            // GameDuelFragment receives the duel as a Parcelable under the key "duel".
            bundle.putParcelable("duel",duel);
            GameDuelFragment gameDuelFragment= new GameDuelFragment();
            gameDuelFragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
            // The four animations cover entering, exiting, and the reverse pair used when back
            // pops this transaction.
            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            fragmentTransaction.replace(R.id.fragment_container, gameDuelFragment);
            fragmentTransaction.addToBackStack(null);
            // Because the transaction is added to the back stack, commit returns that back-stack
            // entry's id; it is saved under "dfid" with apply, which writes asynchronously.
            int fragmentId=fragmentTransaction.commit();
            GeneralActivity.preferences.edit().putInt("dfid",fragmentId).apply();
        }

        @Override
        public void cancelDuelSuccess(){
            // Restores the buttons to the state before creation so a new duel can be made.
            bCreateDuel.setVisibility(View.VISIBLE);
            bCancelDuel.setVisibility(View.GONE);
        }

        @Override
        public void cancelWaitSuccess(){
            dismissProgress();
        }
        @Override
        public void acceptRequestDuelError(String errorMessage){
            // Handled like waitJoinDuelError: the pending dialog closes and an error dialog takes
            // its place in the shared reference.
            dismissProgress();
            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity(), R.string.ws_duel_join_error, errorMessage);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.close_btn, null);
            progressDialog = builder.create();
            progressDialog.show();
        }
    }
}
