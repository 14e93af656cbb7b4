// Mail adapter stand-in (no mail server here): writes each mail to the server log, so requestPasswordReset answers 200.
module.exports = function LogMailAdapter() {
  return {
    sendMail: async (mail) => console.log('MAIL', JSON.stringify(mail)),
    sendPasswordResetEmail: async ({ link, user }) => console.log('PASSWORD-RESET', user.get('email'), link),
    sendVerificationEmail: async ({ link, user }) => console.log('VERIFY-EMAIL', user.get('email'), link),
  };
};
