/*
 * ShoutcastResolver.ResolveListener for one AudioItem. On success it passes the owner, the item
 * and the resolved ShoutcastInfo to a static helper on Audio185075. On error it may record the
 * message on the owner.
 */
package com.mivorio.dev640835.app635264;

final class Audio185075_ResolveListener implements ShoutcastResolver.ResolveListener
{
    final Audio185075 owner;

    final AudioItem item;

    Audio185075_ResolveListener(Audio185075 p1, AudioItem p2)
    {
        owner = p1;
        item = p2;
    }

                        @Override
                        public final void onResolved(ShoutcastInfo p1)
                        {
                            Audio185075.access$3000(owner, item, p1);
                        }

                        @Override
                        public final void onError(String err, int code)
                        {
                            // Only these error codes keep their message.
                            switch(code)
                            {
                                // Codes -3 and -1 store err in owner.resolveError. Any other code
                                // leaves the previous value in place, so resolveError holds the
                                // message from the last -3 or -1 error.
                                case -3:
                                    owner.resolveError = err;
                                    break;
                                case -1:
                                    owner.resolveError = err;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
