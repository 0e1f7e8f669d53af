/*
 * Coroutine bodies for many screens and view models live in one SuspendLambda subclass, and the
 * stage number fixed at construction picks which body runs. A caller builds an instance that
 * captures up to two objects in value and input. invoke then calls create to clone a fresh
 * instance bound to the coroutine argument and completion, and runs invokeSuspend on that clone.
 * For stages 0, 7, 8, 9, 13, 19, 21 and the default, create also stores the coroutine argument in
 * value, where the body reads it. The bodies update account and live-favorite state and restore a
 * favorites backup. They also run a blocking block that cancellation can interrupt, publish
 * loading states and launch loaders, filter movies or series by category, probe a stream URL, and
 * react to Compose state flags.
 */
package app;

import android.content.Context;
import android.util.Log;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;

import com.cbplayer.mania.R;
import com.torbevio.cbplayer.CBPlayerApplication;
import com.torbevio.cbplayer.core.cache.Account;
import com.torbevio.cbplayer.core.cache.AccountsState;
import com.torbevio.cbplayer.core.cache.LiveFavoriteItem;
import com.torbevio.cbplayer.core.cache.LiveFavoritesState;
import com.torbevio.cbplayer.core.cache.UserLiveFavorites;
import com.torbevio.cbplayer.core.favorites.FavoritesBackupService;
import com.torbevio.cbplayer.core.favorites.RestoreResponse;
import com.torbevio.cbplayer.feature.details.ContentDetailsViewModel;
import com.torbevio.cbplayer.feature.episodes.EpisodeSelectionViewModel;
import com.torbevio.cbplayer.feature.livetv.LiveTVViewModel;
import com.torbevio.cbplayer.feature.login.LoginViewModel;
import com.torbevio.cbplayer.feature.movies.MoviesViewModel;
import com.torbevio.cbplayer.feature.player.PlayerViewModel;
import com.torbevio.cbplayer.feature.player.osd.OsdViewModel;
import com.torbevio.cbplayer.feature.series.SeriesViewModel;
import com.torbevio.cbplayer.feature.settings.SettingsViewModel;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.flow.MutableStateFlow;

/**
 * Several coroutine bodies merged into one class; {@code stage} selects the body that runs.
 */
public final class ViewModelSuspendLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Chooses the branch in create, invoke and invokeSuspend; values 0 to 25 have their own branch
     * and anything else falls to the default branch, which create turns into stage 26.
     */
    public final int stage;
    /**
     * Holds the first captured object, or the coroutine argument for the stages whose create
     * stores it here; it is not final because create assigns it after construction.
     */
    public Object value;
    /**
     * Holds the second captured object, or the only one for stages built with the single-object
     * constructor.
     */
    public final Object input;

    /**
     * Builds the stage 7 body around a blocking block; value stays null until create stores the
     * coroutine scope in the clone.
     */
    public ViewModelSuspendLambda(Function0 block, Continuation continuation) {
        // Arity 2 matches Function2: the coroutine argument plus the continuation.
        super(2, continuation);
        this.stage = 7;
        this.input = block;
    }

    @Override
    public final Continuation create(Object arg, Continuation completion) {
        switch (this.stage) {
            case 0: {
                ViewModelSuspendLambda lambda = new ViewModelSuspendLambda((Account) this.input, completion, 0);
                lambda.value = arg;
                return lambda;
            }
            case 1:
                return new ViewModelSuspendLambda((MutableState) this.value, (MutableState) this.input, completion, 1);
            case 2:
                return new ViewModelSuspendLambda((TriggerCallback) this.value, (State) this.input, completion, 2);
            case 3:
                return new ViewModelSuspendLambda((ContentDetailsViewModel) this.value, (CategoryItem) this.input, completion, 3);
            case 4:
                return new ViewModelSuspendLambda((List) this.value, (MutableState) this.input, completion, 4);
            case 5:
                return new ViewModelSuspendLambda((EpisodeSelectionViewModel) this.value, (CategoryItem) this.input, completion, 5);
            case 6:
                return new ViewModelSuspendLambda((String) this.value, (FavoritesBackupService) this.input, completion, 6);
            // Goes through the Function0 constructor, which sets stage 7 itself.
            case 7: {
                ViewModelSuspendLambda lambda = new ViewModelSuspendLambda((Function0) this.input, completion);
                lambda.value = arg;
                return lambda;
            }
            case 8: {
                ViewModelSuspendLambda lambda = new ViewModelSuspendLambda((LiveFavoriteEntry) this.input, completion, 8);
                lambda.value = arg;
                return lambda;
            }
            case 9: {
                ViewModelSuspendLambda lambda = new ViewModelSuspendLambda((LiveTVViewModel) this.input, completion, 9);
                lambda.value = arg;
                return lambda;
            }
            case 10:
                return new ViewModelSuspendLambda((LoginViewModel) this.value, (AccountCredentials) this.input, completion, 10);
            case 11:
                return new ViewModelSuspendLambda((String) this.value, (String) this.input, completion, 11);
            case 12:
                return new ViewModelSuspendLambda((MoviesViewModel) this.value, (String) this.input, completion, 12);
            case 13: {
                ViewModelSuspendLambda lambda = new ViewModelSuspendLambda((MoviesViewModel) this.input, completion, 13);
                lambda.value = arg;
                return lambda;
            }
            case 14:
                // Goes through the three-argument constructor, which sets stage 14 itself.
                return new ViewModelSuspendLambda((Function1) this.value, (MutableState) this.input, completion);
            case 15:
                return new ViewModelSuspendLambda((OsdViewModel) this.value, (OsdEvent) this.input, completion, 15);
            case 16:
                return new ViewModelSuspendLambda((TriggerCallback) this.value, (State) this.input, completion, 16);
            case 17:
                return new ViewModelSuspendLambda((String) this.value, (PlayerViewModel) this.input, completion, 17);
            case 18:
                return new ViewModelSuspendLambda((StateCallback) this.value, (State) this.input, completion, 18);
            case 19: {
                ViewModelSuspendLambda lambda = new ViewModelSuspendLambda((CleanupTask) this.input, completion, 19);
                lambda.value = arg;
                return lambda;
            }
            case 20:
                return new ViewModelSuspendLambda((SeriesViewModel) this.value, (String) this.input, completion, 20);
            case 21: {
                ViewModelSuspendLambda lambda = new ViewModelSuspendLambda((SeriesViewModel) this.input, completion, 21);
                lambda.value = arg;
                return lambda;
            }
            case 22:
                return new ViewModelSuspendLambda((BooleanCallback) this.value, (State) this.input, completion, 22);
            case 23:
                return new ViewModelSuspendLambda((StateCallback) this.value, (State) this.input, completion, 23);
            case 24:
                return new ViewModelSuspendLambda((Context) this.value, (State) this.input, completion, 24);
            case 25:
                return new ViewModelSuspendLambda((SettingsViewModel) this.value, (Account) this.input, completion, 25);
            // Every stage above 25 lands here and is cloned as stage 26, so the default body
            // receives a SuspendTask argument.
            default: {
                ViewModelSuspendLambda lambda = new ViewModelSuspendLambda((SuspendTask) this.input, completion, 26);
                lambda.value = arg;
                return lambda;
            }
        }
    }

    @Override
    public final Object invoke(Object arg, Object completion) {
        switch (this.stage) {
            case 0:
                // The clone's body returns an AccountsState, so the caller receives the updated
                // state as the call's result.
                return ((ViewModelSuspendLambda) create((AccountsState) arg, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            case 1: {
                ViewModelSuspendLambda lambda = (ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion);
                Unit unit = Unit.INSTANCE;
                lambda.invokeSuspend(unit);
                return unit;
            }
            case 2: {
                ViewModelSuspendLambda lambda = (ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion);
                Unit unit = Unit.INSTANCE;
                lambda.invokeSuspend(unit);
                return unit;
            }
            case 3: {
                ViewModelSuspendLambda lambda = (ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion);
                Unit unit = Unit.INSTANCE;
                lambda.invokeSuspend(unit);
                return unit;
            }
            case 4: {
                ViewModelSuspendLambda lambda = (ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion);
                Unit unit = Unit.INSTANCE;
                lambda.invokeSuspend(unit);
                return unit;
            }
            case 5: {
                ViewModelSuspendLambda lambda = (ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion);
                Unit unit = Unit.INSTANCE;
                lambda.invokeSuspend(unit);
                return unit;
            }
            case 6:
                return ((ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            case 7:
                return ((ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            case 8:
                return ((ViewModelSuspendLambda) create((LiveFavoritesState) arg, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            case 9: {
                ViewModelSuspendLambda lambda = (ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion);
                Unit unit = Unit.INSTANCE;
                lambda.invokeSuspend(unit);
                return unit;
            }
            case 10: {
                ViewModelSuspendLambda lambda = (ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion);
                Unit unit = Unit.INSTANCE;
                lambda.invokeSuspend(unit);
                return unit;
            }
            case 11:
                return ((ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            case 12:
                return ((ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            case 13: {
                ViewModelSuspendLambda lambda = (ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion);
                Unit unit = Unit.INSTANCE;
                lambda.invokeSuspend(unit);
                return unit;
            }
            case 14: {
                ViewModelSuspendLambda lambda = (ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion);
                Unit unit = Unit.INSTANCE;
                lambda.invokeSuspend(unit);
                return unit;
            }
            case 15: {
                ViewModelSuspendLambda lambda = (ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion);
                Unit unit = Unit.INSTANCE;
                lambda.invokeSuspend(unit);
                return unit;
            }
            case 16: {
                ViewModelSuspendLambda lambda = (ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion);
                Unit unit = Unit.INSTANCE;
                lambda.invokeSuspend(unit);
                return unit;
            }
            case 17:
                return ((ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            case 18: {
                ViewModelSuspendLambda lambda = (ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion);
                Unit unit = Unit.INSTANCE;
                lambda.invokeSuspend(unit);
                return unit;
            }
            case 19: {
                ViewModelSuspendLambda lambda = (ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion);
                Unit unit = Unit.INSTANCE;
                lambda.invokeSuspend(unit);
                return unit;
            }
            case 20:
                return ((ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            case 21: {
                ViewModelSuspendLambda lambda = (ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion);
                Unit unit = Unit.INSTANCE;
                lambda.invokeSuspend(unit);
                return unit;
            }
            case 22: {
                ViewModelSuspendLambda lambda = (ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion);
                Unit unit = Unit.INSTANCE;
                lambda.invokeSuspend(unit);
                return unit;
            }
            case 23: {
                ViewModelSuspendLambda lambda = (ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion);
                Unit unit = Unit.INSTANCE;
                lambda.invokeSuspend(unit);
                return unit;
            }
            case 24: {
                ViewModelSuspendLambda lambda = (ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion);
                Unit unit = Unit.INSTANCE;
                lambda.invokeSuspend(unit);
                return unit;
            }
            case 25: {
                ViewModelSuspendLambda lambda = (ViewModelSuspendLambda) create((CoroutineScope) arg, (Continuation) completion);
                Unit unit = Unit.INSTANCE;
                lambda.invokeSuspend(unit);
                return unit;
            }
            default:
                return ((ViewModelSuspendLambda) create((SuspendTask) arg, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Fallback used for a missing icon URL in stage 8 and a missing exception message in stage
        // 10.
        String emptyText = "";
        // Stays null unless stage 24 finds the application context is the app's own application
        // class.
        CBPlayerApplication application = null;
        Unit unit = Unit.INSTANCE;
        switch (this.stage) {
            case 0: {
                Account account = (Account) this.input;
                ResultKt.throwOnFailure(result);
                AccountsState accountsState = (AccountsState) this.value;
                // Starting from the incoming state means every path that finds no match returns it
                // unchanged.
                AccountsState newState = accountsState;
                // Makes the account active when none is active yet and it is in the list
                if (StringsKt.isBlank(accountsState.getActiveAccountId())) {
                    List<Account> accountsList = accountsState.getAccountsList();
                    if (!accountsList.isEmpty()) {
                        Iterator<Account> iterator = accountsList.iterator();
                        // The loop leaves through the return when the list runs out with no match.
                        // It falls through to the rebuild only for the first entry whose id equals
                        // the account id. For example, with no active id, accounts
                        // [a, b] and account b, the active id becomes b. An unknown account or an
                        // empty list returns the state unchanged.
                        do {
                            if (!iterator.hasNext()) {
                                return newState;
                            }
                        } while (!Intrinsics.areEqual(iterator.next().getId(), account.getId()));
                        // Only the active account id changes; the list and any other fields come
                        // over from the current state.
                        AccountsState.Builder builder = newState.toBuilder();
                        builder.setActiveAccountId(account.getId());
                        newState = builder.build();
                    }
                }
                return newState;
            }
            // Resets the first state to 0L before clearing the second flag to false; the body does
            // nothing else.
            case 1:
                ResultKt.throwOnFailure(result);
                ((MutableState) this.value).setValue(0L);
                ((MutableState) this.input).setValue(Boolean.FALSE);
                return unit;
            case 2:
                ResultKt.throwOnFailure(result);
                // The callback runs only while the state reads true; false leaves everything as it
                // was.
                if ((Boolean) ((State) this.input).getValue()) {
                    ((TriggerCallback) this.value).invoke();
                }
                return unit;
            // Passes the captured item to the details view model's selectItem.
            case 3:
                ResultKt.throwOnFailure(result);
                ((ContentDetailsViewModel) this.value).selectItem((CategoryItem) this.input);
                return unit;
            case 4:
                ResultKt.throwOnFailure(result);
                // Sets the flag to false only for an empty list; a non-empty list leaves it
                // untouched.
                if (((List) this.value).isEmpty()) {
                    ((MutableState) this.input).setValue(Boolean.FALSE);
                }
                return unit;
            // Passes the captured item to the episode view model's selectItem.
            case 5:
                ResultKt.throwOnFailure(result);
                ((EpisodeSelectionViewModel) this.value).selectItem((CategoryItem) this.input);
                return unit;
            case 6: {
                ResultKt.throwOnFailure(result);
                try {
                    // value holds the user key and input the backup service, whose Gson instance
                    // parses the reply.
                    String userKey = (String) this.value;
                    String body = SecureNativeApi.INSTANCE.performFavoritesBackupGet(userKey);
                    if (!StringsKt.isBlank(body)) {
                        RestoreResponse response = ((FavoritesBackupService) this.input).gson
                                .fromJson(body, RestoreResponse.class);
                        Boolean success = response.getSuccess();
                        // Any response whose success does not equal TRUE, a null success
                        // included, becomes BackupEmpty with the server error, or
                        // "unknown_error" when that is null.
                        if (!Intrinsics.areEqual(success, Boolean.TRUE)) {
                            String error = response.getError();
                            return new BackupEmpty(error == null ? "unknown_error" : error);
                        }
                        // BackupSuccess needs both has_backup equal to TRUE and a non-null
                        // favorites list. Otherwise the run falls through to BackupFailure, as it
                        // also does when the body is blank.
                        if (Intrinsics.areEqual(response.getHas_backup(), Boolean.TRUE) && response.getFavorites() != null) {
                            response.getFavorites().size();
                            return new BackupSuccess(response.getFavorites());
                        }
                    }
                } catch (JsonSyntaxException e) {
                    return new BackupEmpty("json_parse_error");
                } catch (Exception e) {
                    // Any other exception, including one from the native GET, becomes BackupEmpty
                    // with its message, or "unknown_error" when the message is null.
                    String message = e.getMessage();
                    return new BackupEmpty(message != null ? message : "unknown_error");
                }
                // Reached for a blank body, or for a successful reply without has_backup TRUE and
                // a favorites list.
                return BackupFailure.INSTANCE;
            }
            case 7: {
                ResultKt.throwOnFailure(result);
                // The scope's context must hold the Job that the interrupt handling watches.
                CoroutineContext coroutineContext = ((CoroutineScope) this.value).getCoroutineContext();
                Function0 block = (Function0) this.input;
                // Runs the blocking block so that cancelling the job interrupts the thread
                try {
                    // Kotlin code may throw InterruptedException without declaring it
                    if (false) {
                        throw (InterruptedException) null;
                    }
                    // JobKt.getJob throws when the context has no Job, so this body needs a scope
                    // that has one.
                    Job job = JobKt.getJob(coroutineContext);
                    ThreadState threadState = new ThreadState(job);
                    // The first true asks for the handler to run as soon as the job starts
                    // cancelling. The second asks for it to run right away if the job is already
                    // cancelling. The returned handle is kept on threadState.
                    threadState.cancelHandle = job.invokeOnCompletion(true, true, threadState);
                    AtomicIntegerFieldUpdater updater = ThreadState.STATE;
                    // Retries only when compareAndSet fails; any state other than 0, 2 or 3 goes
                    // to ThreadState.invalidState and a throw before the block runs.
                    while (true) {
                        int state = updater.get(threadState);
                        if (state != 0) {
                            if (state != 2 && state != 3) {
                                ThreadState.invalidState(state);
                                throw null;
                            }
                        } else if (!updater.compareAndSet(threadState, state, 0)) {
                            continue;
                        }
                        try {
                            // The block's return value becomes the coroutine's result, which
                            // invoke passes back to its caller.
                            return block.invoke();
                        } finally {
                            // Runs after the block returns or throws, so threadState.clearInterrupt()
                            // always follows a block that was started.
                            threadState.clearInterrupt();
                        }
                    }
                } catch (InterruptedException e) {
                    CancellationException cancellation =
                            new CancellationException("Blocking call was interrupted due to parent cancellation");
                    // Keeping the InterruptedException as the cause preserves the original stack
                    // while the coroutine machinery sees an ordinary cancellation.
                    cancellation.initCause(e);
                    throw cancellation;
                }
            }
            case 8: {
                ResultKt.throwOnFailure(result);
                // value is the current favorites state; input describes the channel being added.
                LiveFavoritesState favoritesState = (LiveFavoritesState) this.value;
                LiveFavoriteEntry entry = (LiveFavoriteEntry) this.input;
                String userKey = entry.userKey;
                // A user with no entry starts from the default instance, so the first favorite for
                // a new key still works.
                UserLiveFavorites userFavorites = favoritesState.getFavoritesByUserOrDefault(userKey,
                        UserLiveFavorites.getDefaultInstance());
                List<LiveFavoriteItem> itemsList = userFavorites.getItemsList();
                // This copies the current items without those the entry-bound SharedLambda
                // matches, giving a mutable list that the new item can join.
                List items = SequencesKt.toMutableList(SequencesKt.filterNot(CollectionsKt.asSequence(itemsList),
                        (Function1) new SharedLambda(entry, 29)));
                // Copies each field of the entry into a fresh item.
                LiveFavoriteItem.Builder itemBuilder = LiveFavoriteItem.newBuilder();
                itemBuilder.setStreamId(entry.streamId);
                itemBuilder.setName(entry.name);
                String iconUrl = entry.iconUrl;
                // A null icon URL is stored as the empty string.
                itemBuilder.setIconUrl(iconUrl != null ? iconUrl : emptyText);
                itemBuilder.setCategoryId(entry.categoryId);
                itemBuilder.setUserKey(entry.userKey);
                itemBuilder.setAddedAt(entry.addedAt);
                // Index 0 puts the newest favorite first. Example: items [x, y] and an entry z
                // that the filter does not match give [z, x, y]. If the filter removes y, the
                // result is [z, x].
                items.add(0, itemBuilder.build());
                UserLiveFavorites.Builder userFavoritesBuilder = userFavorites.toBuilder();
                // Clearing before addAllItems makes the new list replace the old items rather than
                // append to them.
                userFavoritesBuilder.clearItems();
                userFavoritesBuilder.addAllItems(items);
                LiveFavoritesState.Builder stateBuilder = favoritesState.toBuilder();
                // Replaces only this user's entry in the map; other users' favorites come over
                // unchanged.
                stateBuilder.putFavoritesByUser(userKey, userFavoritesBuilder.build());
                // The rebuilt state is this body's result, which invoke returns to the caller.
                return stateBuilder.build();
            }
            case 9: {
                ResultKt.throwOnFailure(result);
                CoroutineScope scope = (CoroutineScope) this.value;
                LiveTVViewModel viewModel = (LiveTVViewModel) this.input;
                MutableStateFlow uiStateFlow = LiveTVViewModel.getUiStateFlow(viewModel);
                // Copies the current UI state with the loading flags set.
                LiveTvUiState loading = LiveTvUiState.copy$default(
                        (LiveTvUiState) LiveTVViewModel.getUiStateFlow(viewModel).getValue(), null, null, null,
                        null, null, null, null, null, true, true, false, null, null, null, false, false, null, null,
                        false, false, false, false, null, null, false, null, null, false, null, 536870143);
                // The loading state is published before either loader starts, so the screen shows
                // it first.
                uiStateFlow.setValue(loading);
                // Both loaders are launched in the captured scope and run concurrently. Neither is
                // awaited, so this body returns at once.
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new LiveTvLoadLambda(viewModel, null, 2));
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new LiveTvLoadLambda(viewModel, null, 3));
                return unit;
            }
            case 10: {
                AccountCredentials credentials = (AccountCredentials) this.input;
                ResultKt.throwOnFailure(result);
                LoginViewModel viewModel = (LoginViewModel) this.value;
                MutableStateFlow uiStateFlow = LoginViewModel.getUiStateFlow(viewModel);
                // Publishes a loading state before the switch begins.
                LoginUiState loading = LoginUiState.copy$default(
                        (LoginUiState) LoginViewModel.getUiStateFlow(viewModel).getValue(), null, null, false,
                        null, null, null, null, null, null, null, false, true, null, null, false, false, 253951);
                uiStateFlow.setValue(loading);
                try {
                    MutableStateFlow switchedFlow = LoginViewModel.getUiStateFlow(viewModel);
                    // Loads the server URL, username, password and account name from the stored
                    // credentials into the form state. continueLogin then runs with the
                    // "account_switch" reason.
                    LoginUiState switched = LoginUiState.copy$default(
                            (LoginUiState) LoginViewModel.getUiStateFlow(viewModel).getValue(),
                            credentials.serverUrl, credentials.username, false, null, null, null, null, null, null,
                            null, false, false, credentials.password, credentials.accountName, false, false, 200700);
                    switchedFlow.setValue(switched);
                    LoginViewModel.continueLogin(viewModel, "account_switch");
                } catch (Exception e) {
                    MutableStateFlow errorFlow = LoginViewModel.getUiStateFlow(viewModel);
                    LoginUiState current = (LoginUiState) LoginViewModel.getUiStateFlow(viewModel).getValue();
                    Context context = LoginViewModel.getContext(viewModel);
                    String message = e.getMessage();
                    LoginUiState failed = LoginUiState.copy$default(current, null, null, false, null, null, null,
                            context.getString(R.string.error_switching_account_detail,
                                    message != null ? message : emptyText),
                            null, null, null, false, false, null, null, false, false, 253823);
                    errorFlow.setValue(failed);
                }
                return unit;
            }
            case 11:
                ResultKt.throwOnFailure(result);
                // Returns whatever the native reconcile call returns for the two captured strings,
                // value first.
                return SecureNativeApi.INSTANCE.performDeviceProvisionReconcile((String) this.value, (String) this.input);
            case 12: {
                ResultKt.throwOnFailure(result);
                // Scans the view model's full movie list; value is the view model and input the
                // category id.
                Iterable movies = MoviesViewModel.getAllMovies((MoviesViewModel) this.value);
                String categoryId = (String) this.input;
                Collection matches = new ArrayList<>();
                for (Object movie : movies) {
                    // Keeps every movie whose category id equals the given one, in list order. The
                    // result is a new list and is empty when nothing matches.
                    if (Intrinsics.areEqual(((MovieItem) movie).getCategoryId(), categoryId)) {
                        matches.add(movie);
                    }
                }
                return matches;
            }
            case 13: {
                ResultKt.throwOnFailure(result);
                CoroutineScope scope = (CoroutineScope) this.value;
                MoviesViewModel viewModel = (MoviesViewModel) this.input;
                MutableStateFlow uiStateFlow = MoviesViewModel.getUiStateFlow(viewModel);
                MoviesUiState loading = MoviesUiState.copy$default(
                        (MoviesUiState) MoviesViewModel.getUiStateFlow(viewModel).getValue(), null, null, true,
                        null, null, null, null, false, false, 0, 0, null, null, false, false, false, null, null, false,
                        null, null, false, null, null, false, null, null, null, false, false, null, 2147483643);
                uiStateFlow.setValue(loading);
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new MoviesLoadLambda(viewModel, null, 2));
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new MoviesLoadLambda(viewModel, null, 3));
                return unit;
            }
            case 14: {
                ResultKt.throwOnFailure(result);
                State state = (MutableState) this.input;
                // The callback fires only for text exactly four characters long. For example,
                // "123" does nothing, while "1234" invokes it with "1234".
                if (((String) state.getValue()).length() == 4) {
                    ((Function1) this.value).invoke((String) state.getValue());
                }
                return unit;
            }
            case 15:
                ResultKt.throwOnFailure(result);
                ((OsdViewModel) this.value).onEvent((OsdEvent) this.input);
                return unit;
            case 16:
                ResultKt.throwOnFailure(result);
                // Same rule as stage 2: the callback runs only while the state reads true.
                if ((Boolean) ((State) this.input).getValue()) {
                    ((TriggerCallback) this.value).invoke();
                }
                return unit;
            case 17: {
                PlayerViewModel viewModel = (PlayerViewModel) this.input;
                ResultKt.throwOnFailure(result);
                // The int returned by Log.w becomes the body's result, in both the success and
                // failure paths.
                int logResult;
                // Probes the stream URL and logs its status, content type and first bytes
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL((String) this.value).openConnection();
                    // Redirects are not followed, so a 3xx reply is logged with its own code and
                    // body rather than the target's.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod("GET");
                    // 8000 ms limits on connect and read bound how long the probe can block the
                    // coroutine.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    String userAgent = SessionStore.userAgent;
                    // Uses the session's user agent when one is stored, and otherwise the fixed
                    // browser string.
                    connection.setRequestProperty("User-Agent",
                            userAgent == null
                            ? "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
                            : userAgent);
                    try {
                        int responseCode = connection.getResponseCode();
                        String contentType = connection.getHeaderField("Content-Type");
                        InputStream inputStream;
                        // getInputStream throws for error status codes, so the error stream is
                        // read instead; it may be null, which yields an empty byte array.
                        try {
                            inputStream = connection.getInputStream();
                        } catch (Exception e) {
                            inputStream = connection.getErrorStream();
                        }
                        byte[] firstBytes;
                        if (inputStream == null) {
                            firstBytes = new byte[0];
                        } else {
                            try {
                                // One read of at most 256 bytes is taken. A read of 100 bytes
                                // gives a 100-byte copy, while 0 or -1 gives an empty array.
                                byte[] buffer = new byte[256];
                                int read = inputStream.read(buffer);
                                if (read > 0) {
                                    firstBytes = Arrays.copyOf(buffer, read);
                                } else {
                                    firstBytes = new byte[0];
                                }
                            } catch (Throwable t) {
                                // The stream is closed, any failure of that close kept as suppressed
                                // by t, before the throw is rethrown.
                                CloseableKt.closeFinally(inputStream, t);
                                throw t;
                            }
                            // Closes the stream on the normal path; the catch above handles
                            // closing when the read throws.
                            inputStream.close();
                        }
                        // Logs the status, content type and the first bytes as hex and as text,
                        // passing 32 and 80 to the two formatters.
                        logResult = Log.w("PlayerViewModel",
                                "\ud83e\uddea Probe stream: code=" + responseCode + " contentType=" + contentType
                                + " firstBytesHex=" + PlayerViewModel.bytesToHex(viewModel, firstBytes, 32)
                                + " firstBytesText='" + PlayerViewModel.bytesToText(viewModel, firstBytes, 80) + "'");
                    } finally {
                        try {
                            // Disconnect runs whether the read succeeded or not, and its own
                            // failure is ignored so it cannot replace the logged outcome.
                            connection.disconnect();
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception e) {
                    // Exceptions from parsing the URL, connecting or reading are logged with their
                    // message instead of propagating.
                    logResult = Log.w("PlayerViewModel", "\ud83e\uddea Probe stream falhou: " + e.getMessage());
                }
                return logResult;
            }
            case 18: {
                ResultKt.throwOnFailure(result);
                State state = (State) this.input;
                // The callback runs only when a request is pending and none is in progress, so it
                // is not started again while running.
                if (((ViewState) state.getValue()).requested && !((ViewState) state.getValue()).inProgress) {
                    ((StateCallback) this.value).invoke();
                }
                return unit;
            }
            case 19: {
                ResultKt.throwOnFailure(result);
                // Runs the captured task and swallows any Throwable, so a failing cleanup neither
                // fails the coroutine nor reaches its caller.
                CleanupTask task = (CleanupTask) this.input;
                try {
                    task.run();
                } catch (Throwable ignored) {
                }
                return unit;
            }
            case 20: {
                ResultKt.throwOnFailure(result);
                // Same filter as stage 12, over the view model's series list: matches keep their
                // list order, and no match gives an empty list.
                Iterable series = SeriesViewModel.getAllSeries((SeriesViewModel) this.value);
                String categoryId = (String) this.input;
                Collection matches = new ArrayList<>();
                for (Object item : series) {
                    if (Intrinsics.areEqual(((SeriesItem) item).getCategoryId(), categoryId)) {
                        matches.add(item);
                    }
                }
                return matches;
            }
            case 21: {
                ResultKt.throwOnFailure(result);
                CoroutineScope scope = (CoroutineScope) this.value;
                SeriesViewModel viewModel = (SeriesViewModel) this.input;
                MutableStateFlow uiStateFlow = SeriesViewModel.getUiStateFlow(viewModel);
                // Copies the current series UI state with its loading flag set.
                SeriesUiState loading = SeriesUiState.copy$default(
                        (SeriesUiState) SeriesViewModel.getUiStateFlow(viewModel).getValue(), null, null, true,
                        null, null, null, null, false, false, 0, 0, null, null, null, false, false, false, null, null,
                        false, null, null, false, null, null, false, null, null, null, false, false, null, -5);
                uiStateFlow.setValue(loading);
                // Loaders 2 and 3 run concurrently in the captured scope after the loading state
                // is published.
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new SeriesLoadLambda(viewModel, null, 2));
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new SeriesLoadLambda(viewModel, null, 3));
                return unit;
            }
            case 22: {
                ResultKt.throwOnFailure(result);
                State state = (State) this.input;
                // Once a close is requested, the callback is invoked with false.
                if (((SettingsUiState) state.getValue()).closeRequested) {
                    ((BooleanCallback) this.value).invoke(Boolean.FALSE);
                }
                return unit;
            }
            case 23: {
                ResultKt.throwOnFailure(result);
                State state = (State) this.input;
                // Same guard as stage 18, applied to the settings action flags.
                if (((SettingsUiState) state.getValue()).actionRequested
                        && !((SettingsUiState) state.getValue()).actionInProgress) {
                    ((StateCallback) this.value).invoke();
                }
                return unit;
            }
            case 24: {
                ResultKt.throwOnFailure(result);
                State state = (State) this.input;
                // Acts only after a locale change has been flagged.
                if (((SettingsUiState) state.getValue()).localeChanged) {
                    Context applicationContext = ((Context) this.value).getApplicationContext();
                    // Any other kind of application context leaves application null, so no restart
                    // happens.
                    if (applicationContext instanceof CBPlayerApplication) {
                        application = (CBPlayerApplication) applicationContext;
                    }
                    if (application != null) {
                        application.restartProcessForLocaleChange();
                    }
                }
                return unit;
            }
            case 25: {
                // input holds the account to remove; value holds the settings view model that
                // supplies the device id.
                Account account = (Account) this.input;
                ResultKt.throwOnFailure(result);
                try {
                    String deviceId = SettingsViewModel.getDeviceInfo((SettingsViewModel) this.value).getDeviceId();
                    // Builds the delete request from the device id and the account's username and
                    // server URL, then sends it as Gson JSON through the native call.
                    ProvisionDeleteRequest request = new ProvisionDeleteRequest(deviceId, account.getUsername(),
                            account.getServerUrl());
                    String requestJson = new Gson().toJson(request);
                    String responseBody = SecureNativeApi.INSTANCE.performDeviceProvisionDelete(requestJson);
                    // The response is parsed only when the body does not contain "error".
                    if (!StringsKt.contains(responseBody, "\"error\"", false)) {
                        ProvisionDeleteResponse response = null;
                        // A parse failure leaves response null.
                        try {
                            response = new Gson().fromJson(responseBody, ProvisionDeleteResponse.class);
                        } catch (Exception ignored) {
                        }
                        if ((response == null || !response.getSuccess()) && response != null) {
                            response.getError();
                        }
                    }
                } catch (Exception e) {
                }
                return unit;
            }
            default: {
                ResultKt.throwOnFailure(result);
                // value is the task passed to invoke; input is the task captured at construction.
                SuspendTask current = (SuspendTask) this.value;
                SuspendTask target = (SuspendTask) this.input;
                // Returns TRUE only for the very same instance, compared by reference, and only
                // when it is neither a PermissionReEvaluationRunnable nor an AsyncHttpRequest.
                // Example: a plain task compared with itself gives TRUE, and two distinct
                // instances give FALSE.
                return target instanceof PermissionReEvaluationRunnable || target instanceof AsyncHttpRequest
                        || current != target ? Boolean.FALSE : Boolean.TRUE;
            }
        }
    }

    /**
     * Builds the stage 14 body: value is the callback and input the text state it watches.
     */
    public ViewModelSuspendLambda(Function1 callback, MutableState textState, Continuation continuation) {
        super(2, continuation);
        this.stage = 14;
        this.value = callback;
        this.input = textState;
    }

    /**
     * General form: the first object goes to value and the second to input, and the caller picks
     * the stage.
     */
    public ViewModelSuspendLambda(Object first, Object second, Continuation continuation, int stage) {
        super(2, continuation);
        this.stage = stage;
        this.value = first;
        this.input = second;
    }

    /**
     * Captures a single object in input; value stays null until create stores the coroutine
     * argument there.
     */
    public ViewModelSuspendLambda(Object captured, Continuation continuation, int stage) {
        super(2, continuation);
        this.stage = stage;
        this.input = captured;
    }
}
