package com.syverio.wallet.service.wallet;

/**
 * The wallet data.
 */
public final class Wallet {

    /**
     * Values for the type field, which defaults to 0, REGULAR. No constant here takes the value 1.
     * These are compile-time int constants that get inlined where used, so code using them must be
     * recompiled if a value changes.
     */
    public class Type {
        /**
         * Regular wallet.
         */
        public static final int REGULAR = 0;
        /**
         * Mapped wallet. It is generated for special purpose.
         * It is similar to regular except mapped wallet contains {@link Wallet#parentWalletId}
         * relationship with its regular wallet.
         */
        public static final int MAPPED_WALLET = 2;
        /**
         * Relayer extension wallet. It is used to relay the gasLess transaction.
         */
        public static final int RELAYER_WALLET = 3;
    }

    /**
     * The wallet ID
     */
    public long walletId;

    /**
     * To indicate the type of wallet. It is mainly for distinguishing {@link Type#MAPPED_WALLET} from regular.
     * {@link #parentWalletId} can be used if it is mapped wallet.
     */
    public int type = 0;

    /**
     * The address for this wallet.
     */
    public String address = "";
    /**
     * The wallet name.
     */
    public String name = "";
    /**
     * The parent wallet ID for the mapped wallet.
     */
    public long parentWalletId;

    /**
     * 0 means the wallet contains chain token
     */
    public long currency;
    /**
     * For ERC sub token of wallet
     */
    public String tokenAddress = "";
    /**
     * The currency symbol for this wallet
     */
    public String currencySymbol = "";
}
