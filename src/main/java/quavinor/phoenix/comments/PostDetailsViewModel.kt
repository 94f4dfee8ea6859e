/*
 * Gives the post details screen everything from VoteViewModel, adding nothing.
 */
package quavinor.phoenix.comments

import quavinor.phoenix.home.VoteViewModel

class PostDetailsViewModel : VoteViewModel()
